/*
 * Runs sysadmin events through ManagerEventProcessor.processEvent with shell scripts from
 * stubs/sysadmin and a temp directory folder. That folder holds user JSON files and group files,
 * which the scripts read and change. setUp appends an ad profile on Standin.PORT and a noport
 * profile whose port is not a number. run adds the script path and directory folder to the event
 * only when a script is named. The folder is static, so users and groups that one test creates
 * remain for the other tests in the same class run. The compliance test posts IAM accounts through
 * ClientUtils and checks deviations in the returned rows.
 */
package com.welvoza.manager.commander.commands.sysadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.Standin;
import com.welvoza.manager.commander.TestFiles;
import com.welvoza.manager.commander.utils.ClientUtils;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitAdapterDataMap;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sysadmin commands with the Active Directory and Exchange stand-in scripts of stubs/sysadmin,
 * and the compliance check against the accounts of the Cockpit stand-in.
 */
class SysAdminCommandsTest {

	/**
	 * An absolute path is passed as customScriptAbsolutePath, so it holds whatever the command's
	 * working folder is.
	 */
	private static final String STUBS = Paths.get("stubs/sysadmin").toAbsolutePath().toString();
	private static ConsoleParams params;
	private static Path directory;

	@BeforeAll
	static void setUp() throws Exception {
		params = Standin.params("sa");
		// noport's port "none" is not a number, which makes getaduser fail further down.
		TestFiles.write(TestFiles.BASE.resolve("sa-dev.properties"), TestFiles.read(TestFiles.BASE.resolve("sa-dev.properties"))
				+ "ad.host=localhost\nad.port=" + Standin.PORT + "\nad.protocol=http\nnoport.host=localhost\nnoport.port=none\n");
		directory = Files.createTempDirectory("directory");
		// j.doe has a distinguished name in OU Staff, and the Staff group file lists j.doe.
		// j.smith exists only to make that name taken.
		TestFiles.write(directory.resolve("users/j.doe.json"), "{\"ObjectGUID\":\"g0\",\"SamAccountName\":\"j.doe\",\"DistinguishedName\":\"CN=John Doe,OU=Staff,DC=x\"}\n");
		TestFiles.write(directory.resolve("users/j.smith.json"), "{\"ObjectGUID\":\"g1\",\"SamAccountName\":\"j.smith\"}\n");
		TestFiles.write(directory.resolve("groups/Staff"), "j.doe\n");
	}

	/**
	 * command is put after "sysadmin:", and paramsJson must be a JSON object literal.
	 */
	private static CockpitHttpResponse<CockpitGenericData> run(String command, String script, String credentials, String paramsJson) {
		CockpitListenerEvent event = GsonCockpit.createDefault().fromJson("{\"perform\":\"sysadmin:" + command + "\",\"credentials\":\"" + credentials + "\","
				+ "\"params\":" + paramsJson + "}", CockpitListenerEvent.class);
		// Commands that run no script, such as the compliance ones, pass null and get neither
		// param.
		if (script != null) {
			event.addParam("customScriptAbsolutePath", STUBS + "/" + script);
			event.addParam("directoryFolder", directory.toString());
		}
		return ManagerEventProcessor.processEvent(null, event, params, "test", null, null, null, null, null);
	}

	private static Object value(CockpitHttpResponse<CockpitGenericData> response, String key) {
		// The failure message is the script's stdError, or "null" when there is no result. The
		// value is read only after success is asserted.
		assertTrue(response.isSuccess(), String.valueOf(response.getResult() == null ? null : response.getResult().getDataEntryValue("stdError")));
		return response.getResult().getDataEntryValue(key);
	}

	@Test
	void userGroupAndMailboxScriptsReturnTheirEntries() {
		// The user is created by copying refUser j.doe. The email is adUsername followed by
		// UPNDetail.
		CockpitHttpResponse<CockpitGenericData> created = run("createAdUser", "copyAdUser.sh", "ad",
				"{\"firstname\":\"Ann\",\"lastname\":\"Lee\",\"adUsername\":\"a.lee\",\"UPNDetail\":\"@corp.example\",\"refUser\":\"j.doe\"}");
		assertEquals("a.lee@corp.example", value(created, "email"));
		assertEquals(16, value(created, "adusername_password").toString().length());
		// Numbers come back from Gson as Double, hence 1.0.
		assertEquals(1.0, value(run("getaduser", "getAdUser.sh", "ad", "{\"userName\":\"a.lee\"}"), "resultSize"));
		// The returned expiry date is one day after the requested one.
		assertEquals("2027-02-01", value(run("expireaduser", "expireAdUser.sh", "ad", "{\"adUsername\":\"a.lee\",\"expiryDate\":\"2027-01-31\"}"), "expiryDate"));

		run("addadusertogroup", "addAdUserToGroup.sh", "ad", "{\"adUsername\":\"a.lee\",\"groupName\":\"Sales\"}");
		// Two groups after adding Sales; one again after removing it.
		assertEquals(2.0, value(run("getgroupsaduser", "getGroupsAdUser.sh", "ad", "{\"adUsername\":\"a.lee\"}"), "resultSize"));
		// The filter "Sa*" keeps Sales but not Staff, so one of the two groups is returned.
		assertEquals(1.0, value(run("getadgroups", "getAdGroups.sh", "ad", "{\"filter\":\"Sa*\"}"), "resultSize"));
		assertEquals(2.0, value(run("getadgroups", "getAdGroups.sh", "ad", "{}"), "resultSize"));
		run("removeaduserfromgroup", "removeAdUserFromGroup.sh", "ad", "{\"adUsername\":\"a.lee\",\"groupName\":\"Sales\"}");
		assertEquals(1.0, value(run("getgroupsaduser", "getGroupsAdUser.sh", "ad", "{\"adUsername\":\"a.lee\"}"), "resultSize"));

		assertEquals("a.lee@corp.example", value(run("addusermailboxexchange", "addUserMailboxExchange.sh", "ad", "{\"adUsername\":\"a.lee\"}"), "email"));
		run("addaliasexchange", "addAliasExchange.sh", "ad", "{\"adUsername\":\"a.lee\",\"alias\":\"ann@corp.example\"}");
		// The aliases list holds the primary address first, then the added alias.
		assertEquals(List.of("a.lee@corp.example", "ann@corp.example"), value(run("getmailboxexchange", "getMailboxExchange.sh", "ad", "{\"adUsername\":\"a.lee\"}"), "aliases"));
		run("removealiasexchange", "removeAliasExchange.sh", "ad", "{\"adUsername\":\"a.lee\",\"alias\":\"ann@corp.example\"}");
		assertEquals(List.of("a.lee@corp.example"), value(run("getmailboxexchange", "getMailboxExchange.sh", "ad", "{\"adUsername\":\"a.lee\"}"), "aliases"));

		assertFalse(run("getaduser", "getAdUser.sh", "noport", "{\"userName\":\"a.lee\"}").isSuccess());
		// nobody has no user file, so creating the mailbox fails.
		assertFalse(run("addusermailboxexchange", "addUserMailboxExchange.sh", "ad", "{\"adUsername\":\"nobody\"}").isSuccess());
	}

	@Test
	void newUserNameIsFirstFreeNameOfScheme() {
		String names = "\"checkNameInSystem\":\"AD\",\"namePart1\":\"John\",\"namePart2\":\"Smith\"";
		// j.smith is already taken, so the fLast scheme moves on to the next form, jo.smith.
		assertEquals("jo.smith", value(run("getnewusername", "getAdUser.sh", "ad", "{\"namingConventionScheme\":\"fLast\"," + names + "}"), "newUserName"));
		// smith is free, so OPTNUMBER1 adds nothing.
		assertEquals("smith", value(run("getnewusername", "getAdUser.sh", "ad", "{\"namingConventionScheme\":\"[C365::NAMEPART2][C365::OPTNUMBER1]\"," + names + "}"),
				"newUserName"));
		// j.doe is taken, so OPTNUMBER1 becomes 1. NAMEPART1 "J" ends up lower case.
		assertEquals("j.doe1", value(run("getnewusername", "getAdUser.sh", "ad", "{\"namingConventionScheme\":\"[C365::NAMEPART1].doe[C365::OPTNUMBER1]\","
				+ "\"checkNameInSystem\":\"AD\",\"namePart1\":\"J\",\"namePart2\":\"Doe\"}"), "newUserName"));
		// Without name parts no name can be built and the command fails.
		assertFalse(run("getnewusername", "getAdUser.sh", "ad", "{\"namingConventionScheme\":\"fLast\"}").isSuccess());
	}

	@Test
	void complianceRowsByDeviationType() {
		CockpitHttpResponse<CockpitGenericData> test = run("compliancetest", null, "ad", "{}");
		assertEquals(2, ((List<?>) value(test, "users")).size());

		// adAttributes is a JSON array sent as a string, so its quotes are escaped twice.
		String attributes = "\"adTechServiceCockpitId\":\"TS9\",\"adAttributes\":\"[\\\"objectGUID\\\",\\\"givenName\\\",\\\"mail\\\"]\"";
		CockpitListenerEvent initial = GsonCockpit.createDefault().fromJson("{\"perform\":\"sysadmin:getcompliancedifferencesad\",\"credentials\":\"ad\","
				+ "\"params\":{" + attributes + "}}", CockpitListenerEvent.class);
		// Added as Boolean objects after parsing. With initialInstallOverride every row is
		// INITIAL_IMPORT.
		initial.addParam("initialInstallOverride", Boolean.TRUE);
		initial.addParam("testMode", Boolean.TRUE);
		Map<String, CockpitAdapterDataEntry> rows = ManagerEventProcessor.processEvent(null, initial, params, "test", null, null, null, null, null)
				.getResult().getDataMap();
		assertEquals(2, rows.size());
		assertEquals("INITIAL_IMPORT", rows.get("00000000-0000-4000-8000-000000000001").get("accountDeviation").toString());

		// The IAM account's mail differs from the directory's, which must show up as a MAIL
		// deviation.
		String account = "{\"techServiceId\":\"TS9\",\"owner\":{\"subjectMLString\":\"Max\"},\"accountDetails\":[{\"detailTypeRef\":{\"objname\":\"ObjectGUID\"},"
				+ "\"stringValue\":\"00000000-0000-4000-8000-000000000001\"},{\"detailTypeRef\":{\"objname\":\"mail\"},\"stringValue\":\"other@corp.example\"}]}";
		postAccount(account);
		rows = run("getcompliancedifferencesad", null, "ad", "{" + attributes + ",\"testMode\":true}").getResult().getDataMap();
		CockpitAdapterDataEntry known = rows.get("00000000-0000-4000-8000-000000000001");
		assertEquals("DEVIATIONS", known.get("accountDeviation").toString());
		String deviations = GsonCockpit.createDefault().toJson(known.get("deviations"));
		// valueIAM comes from the posted account and valueSystem from the directory side.
		assertTrue(deviations.contains("{\"deviationType\":\"DEVIATION\",\"propertyName\":\"MAIL\",\"valueIAM\":\"other@corp.example\","
				+ "\"valueSystem\":\"Ma.Sample@corp.example\"}"), deviations);
		// A row whose GUID has no IAM account is marked UNKNOWN_IAM_ACCOUNT_AND_OWNER.
		assertEquals("UNKNOWN_IAM_ACCOUNT_AND_OWNER", rows.get("xxx-0000-4000-8000-000000000001").get("accountDeviation").toString());

		// groups list, yes/no and date values: one row per group, the others by their text
		postAccount("{\"techServiceId\":\"TS-AD\",\"validfrom\":\"2026-01-01T00:00:00.000+0000\",\"accountDetails\":[{\"detailTypeRef\":{\"objname\":\"ObjectGUID\"},"
				+ "\"stringValue\":\"00000000-0000-4000-8000-000000000001\"}]}");
		rows = run("getcompliancedifferencesad", null, "ad", "{\"testMode\":true,\"adTechServiceCockpitId\":\"TS-AD\",\"adAttributes\":\"[\\\"objectGUID\\\",\\\"memberOf\\\",\\\"enabled\\\"]\"}")
				.getResult().getDataMap();
		deviations = GsonCockpit.createDefault().toJson(rows.get("00000000-0000-4000-8000-000000000001").get("deviations"));
		// Splitting on the prefix gives one more piece than it has matches, so 16 means one
		// MISSING_IAM row per memberOf group.
		assertEquals(16, deviations.split("\"MISSING_IAM\",\"propertyName\":\"MEMBEROF\",\"valueSystem\":\"").length - 1, deviations);
		assertTrue(deviations.contains("{\"deviationType\":\"MISSING_IAM\",\"propertyName\":\"ENABLED\",\"valueSystem\":\"true\"}"), deviations);
		// The expected text is Date.toString of a fixed millisecond value, so it follows the JVM's
		// default time zone.
		assertTrue(deviations.contains("{\"deviationType\":\"MISSING_SYTEM\",\"propertyName\":\"VALIDFROM\",\"valueIAM\":\"" + new Date(1767225600000L) + "\"}"), deviations);

		// the AD users given to the starting command, as the /command servlet puts them into the hierarchy
		CockpitAdapterDataMap started = new CockpitAdapterDataMap();
		// The users list sits under the empty key "users". The GUID 2222 has no IAM account.
		started.addDataEntry("", "users", List.of(Map.of("ObjectGUID", "00000000-0000-4000-8000-000000000001", "SamAccountName", "a.lee", "mail", "a.lee@corp.example"),
				Map.of("ObjectGUID", "2222", "SamAccountName", "b.kane")));
		CockpitGenericDataHierarchy input = new CockpitGenericDataHierarchy();
		input.setDataMap(started);
		CockpitListenerEvent fromCommand = GsonCockpit.createDefault().fromJson("{\"perform\":\"sysadmin:getcompliancedifferencesad\",\"credentials\":\"ad\","
				+ "\"params\":{" + attributes + ",\"testMode\":false}}", CockpitListenerEvent.class);
		// With testMode false the users come from the input, so the mail value shown is the one
		// given here.
		rows = ManagerEventProcessor.processEvent(null, fromCommand, params, "test", null, null, null, null, input).getResult().getDataMap();
		assertEquals(2, rows.size());
		assertTrue(GsonCockpit.createDefault().toJson(rows.get("00000000-0000-4000-8000-000000000001").get("deviations")).contains("\"valueSystem\":\"a.lee@corp.example\""));
		assertEquals("UNKNOWN_IAM_ACCOUNT_AND_OWNER", rows.get("2222").get("accountDeviation").toString());

		// without the AD users, the attributes or the tech service id the check fails
		assertEquals("No users list from starting manager command", run("getcompliancedifferencesad", null, "ad", "{" + attributes + "}").getMessage());
		assertEquals("No adAttributes parameter provided", run("getcompliancedifferencesad", null, "ad", "{\"testMode\":true,\"adTechServiceCockpitId\":\"TS9\"}").getMessage());
		// Without adTechServiceCockpitId the check fails too.
		assertFalse(run("getcompliancedifferencesad", null, "ad", "{\"testMode\":true,\"adAttributes\":\"[\\\"mail\\\"]\"}").isSuccess());
	}

	/** Stores the IAM account on the Cockpit stand-in as the worker's client would post it. */
	private static void postAccount(String account) {
		// The post's response is not checked, so a failed post only shows up as different rows in
		// the next query.
		ClientUtils.getCockpitClient(params).postJson("damapp/module_1_1-dam-dam_account", account);
	}
}
