/*
 * Runs fs, ftp and msgraph events through ManagerEventProcessor.processEvent on one temporary
 * folder shared by all tests. setUp puts src/a.txt and src/sub/b.txt there and gets params from
 * Standin.params("files"). It then appends FTP and Graph profiles to files-dev.properties after
 * reading the current content, so earlier lines stay. run replaces every "DIR" in the event JSON
 * with the temp folder before parsing, and several tests read src/a.txt, so src must not be
 * removed. The FTP test starts an embedded Apache FtpServer on port 21 and stops it in a finally
 * block.
 */
package com.welvoza.manager.commander.commands.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.Standin;
import com.welvoza.manager.commander.TestFiles;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataMap;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * fs commands on temporary folders, ftp:upload-file to an FTP server on port 21 of this machine,
 * msgraph:createuser against the stand-in's Microsoft side.
 */
class FilesFtpGraphCommandsTest {

	/**
	 * Created once and never deleted here. Its path takes the place of "DIR" in every event.
	 */
	private static Path dir;
	private static ConsoleParams params;

	@BeforeAll
	static void setUp() throws Exception {
		dir = Files.createTempDirectory("files");
		TestFiles.write(dir.resolve("src/a.txt"), "hello");
		TestFiles.write(dir.resolve("src/sub/b.txt"), "b");
		params = Standin.params("files");
		// The ftp and ftps profiles differ only in protocol. ftpbad has a password that does not
		// match and no protocol key. graph carries customParams JSON with the clientId that
		// msgraph:createuser needs.
		TestFiles.write(TestFiles.BASE.resolve("files-dev.properties"), TestFiles.read(TestFiles.BASE.resolve("files-dev.properties"))
				+ "ftp.host=127.0.0.1\nftp.username=ftpuser\nftp.password=secret\nftp.protocol=ftp\n"
				+ "ftps.host=127.0.0.1\nftps.username=ftpuser\nftps.password=secret\nftps.protocol=FTPS\n"
				+ "ftpbad.host=127.0.0.1\nftpbad.username=ftpuser\nftpbad.password=wrong\n"
				+ "graph.customParams={\"clientId\":\"11111111-1111-1111-1111-111111111111\"}\n");
	}

	private static CockpitHttpResponse<CockpitGenericData> run(String eventJson, CockpitAdapterDataMap records) {
		// String.replace swaps every "DIR" in the text, values included, so any other literal DIR
		// in a test's JSON would change too.
		CockpitListenerEvent event = GsonCockpit.createDefault().fromJson(eventJson.replace("DIR", dir.toString()), CockpitListenerEvent.class);
		CockpitGenericDataHierarchy input = null;
		if (records != null) {
			input = new CockpitGenericDataHierarchy();
			input.setDataMap(records);
		}
		return ManagerEventProcessor.processEvent(null, event, params, "test", null, null, null, null, input);
	}

	@Test
	void copyAndDeleteFilesAndFolders() {
		// FILELOCATIONABS plus FILENAME name the source, and targetFolder plus targetFile name the
		// copy. dst does not exist yet, so the command must create it for the next read to pass.
		assertTrue(run("{\"perform\":\"fs:copy\",\"params\":{\"FILELOCATIONABS\":\"DIR/src\",\"FILENAME\":\"a.txt\",\"targetFolder\":\"DIR/dst\","
				+ "\"targetFile\":\"renamed.txt\"}}", null).isSuccess());
		assertEquals("hello", TestFiles.read(dir.resolve("dst/renamed.txt")));
		// Without targetFile the copy keeps the source name, a.txt.
		assertTrue(run("{\"perform\":\"fs:copy\",\"params\":{\"FILELOCATIONABS\":\"DIR/src\",\"FILENAME\":\"a.txt\",\"targetFolder\":\"DIR/dst\"}}", null).isSuccess());
		assertTrue(Files.exists(dir.resolve("dst/a.txt")));
		// A missing source gives a failure whose message includes the file name.
		CockpitHttpResponse<CockpitGenericData> missing = run("{\"perform\":\"fs:copy\",\"params\":{\"FILELOCATIONABS\":\"DIR/src\",\"FILENAME\":\"none.txt\","
				+ "\"targetFolder\":\"DIR/dst\"}}", null);
		assertFalse(missing.isSuccess());
		assertTrue(missing.getMessage().contains("none.txt does not exist"));

		// The copy is recursive: the nested sub/b.txt must arrive.
		assertTrue(run("{\"perform\":\"fs:copy-directory\",\"params\":{\"sourceFolder\":\"DIR/src\",\"targetFolder\":\"DIR/copy\"}}", null).isSuccess());
		assertEquals("b", TestFiles.read(dir.resolve("copy/sub/b.txt")));
		assertFalse(run("{\"perform\":\"fs:copy-directory\",\"params\":{\"sourceFolder\":\"DIR/nothere\",\"targetFolder\":\"DIR/copy2\"}}", null).isSuccess());

		// Deleting a.txt in dst must leave renamed.txt beside it untouched.
		assertTrue(run("{\"perform\":\"fs:delete\",\"params\":{\"FILELOCATIONABS\":\"DIR/dst\",\"FILENAME\":\"a.txt\"}}", null).isSuccess());
		assertFalse(Files.exists(dir.resolve("dst/a.txt")));
		assertTrue(Files.exists(dir.resolve("dst/renamed.txt")));
		// delete-directory removes the folder together with its nested sub folder.
		assertTrue(run("{\"perform\":\"fs:delete-directory\",\"params\":{\"FILELOCATIONABS\":\"DIR/copy\"}}", null).isSuccess());
		assertFalse(Files.exists(dir.resolve("copy")));
	}

	@Test
	void dumpWritesIncomingRecordsAsJson() throws Exception {
		Files.createDirectories(dir.resolve("out"));
		CockpitAdapterDataMap records = new CockpitAdapterDataMap();
		// One entry under key "r" with a = 1. The written JSON keys it as "0", and whitespace is
		// stripped before comparing, so layout does not matter.
		records.addDataEntry("r", "a", "1");
		assertTrue(run("{\"perform\":\"fs:dump-result-to-file\",\"params\":{\"filelocation\":\"DIR/out\",\"filename\":\"r.json\"}}", records).isSuccess());
		assertEquals("{\"0\":{\"a\":\"1\"}}", TestFiles.read(dir.resolve("out/r.json")).replaceAll("\\s", ""));
	}

	@Test
	void replaceLinesWithAndWithoutBackup() throws Exception {
		TestFiles.write(dir.resolve("cfg/c.txt"), "host=a\nport=80\nname=x\n");
		// The first rule keeps the "port=" prefix and replaces the rest of the line. The second
		// also swaps the prefix, so "name=x" becomes "title=y".
		String rules = "\"replaceRules\":[{\"startsWith\":\"port=\",\"replaceAfter\":\"8081\"},{\"startsWith\":\"name=\",\"replaceStartsWith\":\"title=\",\"replaceAfter\":\"y\"}]";
		assertTrue(run("{\"perform\":\"fs:replaceintextfile\",\"params\":{\"FILELOCATIONABS\":\"DIR/cfg\",\"FILENAME\":\"c.txt\"," + rules + "}}", null).isSuccess());
		assertEquals("host=a\nport=8081\ntitle=y\n", TestFiles.read(dir.resolve("cfg/c.txt")));
		// Two entries: the edited file and one more that the default backup adds.
		assertEquals(2, dir.resolve("cfg").toFile().list().length);

		// Here FILELOCATIONABS names the file itself and FILENAME is left out.
		TestFiles.write(dir.resolve("nobackup/c.txt"), "port=1\n");
		// "$8081" must be written literally, with no $ substitution, as the next assertion shows.
		assertTrue(run("{\"perform\":\"fs:replaceintextfile\",\"params\":{\"FILELOCATIONABS\":\"DIR/nobackup/c.txt\",\"backup\":\"false\","
				+ rules.replace("8081", "$8081") + "}}", null).isSuccess());
		assertEquals("port=$8081\n", TestFiles.read(dir.resolve("nobackup/c.txt")));
		// With backup false only the edited file remains.
		assertEquals(1, dir.resolve("nobackup").toFile().list().length);
	}

	@Test
	void ftpUploadsOverFtpAndFtpsAndFailsWithWrongPassword() throws Exception {
		Path root = Files.createDirectories(dir.resolve("ftproot"));
		FtpServer server = ftpServer(root);
		try {
			// The two format slots are the credentials profile and the remote path after "/". An
			// empty path uploads into the FTP home folder.
			String upload = "{\"perform\":\"ftp:upload-file\",\"credentials\":\"%s\",\"params\":{\"FILELOCATIONABS\":\"DIR/src\",\"FILENAME\":\"a.txt\",\"remotePath\":\"/%s\"}}";
			assertTrue(run(String.format(upload, "ftp", ""), null).isSuccess());
			assertEquals("hello", TestFiles.read(root.resolve("a.txt")));
			// The remote tls folder is made on disk first, so the FTPS upload goes into an
			// existing directory.
			Files.createDirectories(root.resolve("tls"));
			assertTrue(run(String.format(upload, "ftps", "tls/"), null).isSuccess());
			assertEquals("hello", TestFiles.read(root.resolve("tls/a.txt")));
			// ftpbad's password does not match, so login fails and the command reports failure.
			assertFalse(run(String.format(upload, "ftpbad", "bad/"), null).isSuccess());
		} finally {
			// Stopping in finally frees port 21 even when an assertion fails.
			server.stop();
		}
	}

	/**
	 * Builds one listener on port 21 that supports TLS only when asked, so plain FTP and FTPS
	 * share the port. It also adds one user whose home folder is root.
	 */
	private static FtpServer ftpServer(Path root) throws Exception {
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(21);
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		// Relative path, so tests must run from the folder that holds stubs.
		ssl.setKeystoreFile(new File("stubs/standin.p12"));
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("changeit");
		listener.setSslConfiguration(ssl.createSslConfiguration());
		// Implicit SSL off means FTPS clients upgrade the connection with AUTH on the plain port.
		listener.setImplicitSsl(false);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// The clear-text encryptor lets the stored password match the one sent at login as is.
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("secret");
		user.setHomeDirectory(root.toString());
		// Without WritePermission the server would refuse uploads.
		user.setAuthorities(List.of(new WritePermission()));
		userManager.save(user);
		factory.setUserManager(userManager);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	@Test
	void graphCreatesUserOrNamesMissingClientId() throws Exception {
		// Without credentials there is no custom property map, so the command fails before any
		// network call.
		CockpitHttpResponse<CockpitGenericData> missing = run("{\"perform\":\"msgraph:createuser\",\"params\":{\"firstName\":\"Ada\",\"lastName\":\"L\","
				+ "\"upn\":\"ada@example.test\"}}", null);
		assertFalse(missing.isSuccess());
		assertEquals("No custom property map", missing.getMessage());

		// The second half needs the standin.https property and the Microsoft login host resolving
		// to loopback. Otherwise it is skipped, not failed.
		Assumptions.assumeTrue(System.getProperty("standin.https") != null
				&& InetAddress.getByName("login.microsoftonline.com").isLoopbackAddress(), "Microsoft hosts are not pointed at this machine");
		CockpitHttpResponse<CockpitGenericData> created = run("{\"perform\":\"msgraph:createuser\",\"credentials\":\"graph\",\"params\":{\"firstName\":\"Ada\","
				+ "\"lastName\":\"Lovelace\",\"upn\":\"ada@example.test\"}}", null);
		assertTrue(created.isSuccess());
		assertEquals("ada@example.test", created.getResult().getDataEntryValue("newUserUpn"));
		String password = created.getResult().getDataEntryValueAsString("newUserPassword");
		// The generated password is 16 characters long.
		assertEquals(16, password.length());
		// Standin.received returns the body posted to the users path. Escaped quotes are undone
		// before matching.
		String posted = Standin.received("/v1.0/users").replace("\\\"", "\"");
		// displayName joins first and last name. mailNickname is the part of the UPN before "@".
		assertTrue(posted.contains("\"displayName\":\"Ada Lovelace\",\"mailNickname\":\"ada\""), posted);
		// The password sent to Graph must be the same one returned in the result.
		assertTrue(posted.contains("\"password\":\"" + password + "\""));
	}
}
