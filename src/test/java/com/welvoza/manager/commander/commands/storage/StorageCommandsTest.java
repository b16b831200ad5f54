/*
 * Tests webdav:processfolder and StorageCommands helper methods against a WebDAV server on port
 * 8088, plus storage commands that call the Standin HTTP server. setUp appends three profiles. nc
 * is the WebDAV server, down is the same user on port 1 so connecting fails, and dr points at
 * Standin.PORT. Both WebDAV tests call assumeWebDav first, so they abort when nothing listens, and
 * each works under a root folder named with System.nanoTime() so runs do not collide. run replaces
 * "DIR" with the temp folder.
 */
package com.welvoza.manager.commander.commands.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.Standin;
import com.welvoza.manager.commander.TestFiles;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitGenericData;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * webdav:processfolder and the Nextcloud helper against the WebDAV stand-in (apache2, started by
 * .ci/run with stubs/webdav/start.sh 8088 alice secret), and the storage commands that need no
 * DRACOON client.
 */
class StorageCommandsTest {

	private static final int DAV_PORT = 8088;
	private static ConsoleParams params;
	private static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		params = Standin.params("storage");
		TestFiles.write(TestFiles.BASE.resolve("storage-dev.properties"), TestFiles.read(TestFiles.BASE.resolve("storage-dev.properties"))
				+ "nc.username=alice\nnc.password=secret\nnc.protocol=http\nnc.server=127.0.0.1\nnc.port=" + DAV_PORT + "\n"
				+ "down.username=alice\ndown.password=secret\ndown.protocol=http\ndown.server=127.0.0.1\ndown.port=1\n"
				+ "dr.username=u\ndr.password=p\ndr.host=localhost\ndr.protocol=http\ndr.port=" + Standin.PORT + "\n");
		dir = Files.createTempDirectory("storage");
	}

	/**
	 * Opening and closing a socket only checks that the port accepts connections. Any exception
	 * aborts the test instead of failing it.
	 */
	private static void assumeWebDav() {
		try (Socket socket = new Socket("127.0.0.1", DAV_PORT)) {
			// the stand-in answers
		} catch (Exception e) {
			Assumptions.abort("WebDAV stand-in not running on port " + DAV_PORT);
		}
	}

	private static CockpitHttpResponse<CockpitGenericData> run(String eventJson) {
		CockpitListenerEvent event = GsonCockpit.createDefault().fromJson(eventJson.replace("DIR", dir.toString()), CockpitListenerEvent.class);
		return ManagerEventProcessor.processEvent(null, event, params, "test", null, null, null, null, null);
	}

	@Test
	void processFolderDownloadsAndMovesFiles() {
		assumeWebDav();
		StorageCommands storage = new StorageCommands();
		// The context comes from the nc profile. An unknown profile name gives null, as the last
		// check of the next test shows.
		ApplicationContext context = storage.getWebDavApplicationContext(params, "nc");
		String proc = "/proc" + System.nanoTime();
		storage.createFolders(context, proc, "in");
		storage.createFolders(context, proc, "done");
		// TestFiles.write returns the written path, which serves as the local source.
		storage.uploadFile(context, proc + "/in/a.csv", TestFiles.write(dir.resolve("a.csv"), "1;2").toString());
		storage.uploadFile(context, proc + "/in/b.txt", TestFiles.write(dir.resolve("b.txt"), "b").toString());

		// The slots are credentials, the local subfolder and appendDate. PROC is replaced next
		// with the run's root folder.
		String process = "{\"perform\":\"webdav:processfolder\",\"credentials\":\"%s\",\"params\":{\"webDavFolderPath\":\"PROC/in/\",\"localFolderPath\":\"DIR/%s/\","
				+ "\"webDavTargetFolderPath\":\"PROC/done/\",\"appendDate\":\"%s\"}}";
		process = process.replace("PROC", proc);
		// Files land locally under their own names and move on the server from in to done.
		assertEquals("Success watching webdav folder", run(String.format(process, "nc", "plain", "false")).getMessage());
		assertEquals("1;2", TestFiles.read(dir.resolve("plain/a.csv")));
		assertEquals("b", TestFiles.read(dir.resolve("plain/b.txt")));
		// A depth-1 listing includes the listed folder's own name, so done shows "done" and its
		// two files. in is left with only itself.
		assertEquals(Set.of("done", "a.csv", "b.txt"), Set.copyOf(storage.listFolder(context, proc + "/done", 1).getResult()));
		assertEquals(List.of("in"), storage.listFolder(context, proc + "/in", 1).getResult());

		storage.uploadFile(context, proc + "/in/c.csv", TestFiles.write(dir.resolve("c.csv"), "c").toString());
		// With appendDate, an underscore and a timestamp go before the extension, with hyphens in
		// the time part. The moved remote file carries the same name.
		assertTrue(run(String.format(process, "nc", "dated", "true")).isSuccess());
		// c.csv is the only file left in in, so dated holds exactly one entry.
		String dated = dir.resolve("dated").toFile().list()[0];
		assertTrue(dated.matches("c_\\d{4}-\\d\\d-\\d\\dT\\d\\d-\\d\\d-\\d\\d\\.csv"), dated);
		assertTrue(storage.fileExists(context, proc + "/done/" + dated).getResult());

		// down fails at connect time. missing has no profile at all.
		assertFalse(run(String.format(process, "down", "none", "false")).isSuccess());
		assertFalse(run(String.format(process, "missing", "none", "false")).isSuccess());
	}

	@Test
	void nextcloudHelperWorksOnFilesAndFolders() throws Exception {
		assumeWebDav();
		StorageCommands storage = new StorageCommands();
		ApplicationContext context = storage.getWebDavApplicationContext(params, "nc");
		String helper = "/helper" + System.nanoTime();
		// createFolders makes the nested path b/c under helper in one call.
		assertTrue(storage.createFolders(context, helper, "b/c").isSuccess());
		assertTrue(storage.uploadFile(context, helper + "/b/c/x.txt", TestFiles.write(dir.resolve("x.txt"), "x").toString(), true).isSuccess());
		assertTrue(storage.fileExists(context, helper + "/b/c/x.txt").getResult());
		assertEquals(Set.of("c", "x.txt"), Set.copyOf(storage.listFolder(context, helper + "/b/c", 1).getResult()));
		Path target = dir.resolve("down/y.txt");
		assertTrue(storage.downloadFile(context, helper + "/b/c/x.txt", target.toString()).isSuccess());
		assertEquals("x", TestFiles.read(target));
		assertFalse(storage.downloadFile(context, helper + "/b/c/missing.txt", target.toString()).isSuccess());
		// The target path runs through x.txt, which is a file, so the local folder cannot be made
		// and the download reports failure.
		assertFalse(storage.downloadFile(context, helper + "/b/c/x.txt", dir.resolve("x.txt/y.txt").toString()).isSuccess());
		// Deleting the root folder also removes what is under it, so the file check after it is
		// false.
		assertTrue(storage.deleteFolder(context, helper).isSuccess());
		assertFalse(storage.fileExists(context, helper + "/b/c/x.txt").getResult());
		assertNull(storage.getWebDavApplicationContext(params, "nothere"));
	}

	@Test
	void storageCommandsWithoutDracoonClient() throws Exception {
		// The message is compared word for word, spelling included.
		assertEquals("Compliance test successfull", run("{\"perform\":\"storage:updatecomplianceinformation\",\"credentials\":\"dr\"}").getMessage());
		// Standin.received returns the body posted to the contributor path. Both items must appear
		// in it.
		String posted = Standin.received("dataexchangeapp/module_1_1-dataexchange-dtx_contributor").replace("\\\"", "\"");
		assertTrue(posted.contains("\"itemIdentifier\":\"GRP002\"") && posted.contains("\"itemIdentifier\":\"UID-4444\""), posted);

		assertTrue(run("{\"perform\":\"storage:createuserwithhomeroom\",\"credentials\":\"dr\"}").isSuccess());

		Path file = TestFiles.write(dir.resolve("upload.txt"), "u");
		// The upload fails without a DRACOON client, yet the file path is still recorded in
		// up-files.json, named after key "up".
		CockpitHttpResponse<CockpitGenericData> upload = run("{\"perform\":\"storage:upload\",\"credentials\":\"dr\",\"key\":\"up\",\"params\":"
				+ "{\"FILELOCATION\":\"" + file + "\",\"FILENAME\":\"upload.txt\"}}");
		assertFalse(upload.isSuccess());
		assertTrue(TestFiles.read(TestFiles.BASE.resolve("exec/storage-dev/up-files.json")).contains(file.toString()));

		CockpitHttpResponse<CockpitGenericData> group = run("{\"perform\":\"storage:creategroup\",\"credentials\":\"dr\",\"params\":{\"group\":\"G\"}}");
		assertFalse(group.isSuccess());
		// The failure message starts with the command name.
		assertTrue(group.getMessage().startsWith("storage:creategroup failed"));
		// A profile that does not exist also fails.
		assertFalse(run("{\"perform\":\"storage:upload\",\"credentials\":\"missing\"}").isSuccess());
	}
}
