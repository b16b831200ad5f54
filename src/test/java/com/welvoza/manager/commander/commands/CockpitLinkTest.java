/*
 * Starts one real worker against the test server for the whole class, from a capabilities file
 * whose features run shell scripts, then checks what the server receives. Tests trigger work
 * through the server's admin paths, such as remote operations, external tasks, about requests and
 * processes. They then poll the received paths until the worker's asynchronous answers appear. The
 * worker thread, its temp script folder and params are shared by all tests. The server keeps what
 * it received across tests, so the assertions search for their own keys.
 */
package com.welvoza.manager.commander.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.ManagerCommander;
import com.welvoza.manager.commander.Standin;
import com.welvoza.manager.commander.TestFiles;
import com.welvoza.manager.commander.websocket.WebsocketClientEndpoint;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitGenericData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The worker linked to the Cockpit server stand-in: registration, websocket, remote operations,
 * topics, about, process start and the manager download.
 */
class CockpitLinkTest {

	private static Path dir;
	private static ConsoleParams params;

	@BeforeAll
	static void startWorker() throws Exception {
		dir = Files.createTempDirectory("link");
		// Each script prints a JSON list of key/value entries built from its environment or
		// arguments, so a test can see which params reached it.
		TestFiles.write(dir.resolve("hello.sh"), "echo \"[{\\\"key\\\":\\\"greeting\\\",\\\"value\\\":\\\"$GREETING\\\"}]\"\n");
		// Writes "nope" to stderr and exits with 2; remoteOperationPostsSuccessOrFailure expects
		// this as a failure carrying stdError "nope".
		TestFiles.write(dir.resolve("fail.sh"), "echo nope >&2\nexit 2\n");
		TestFiles.write(dir.resolve("byid.sh"), "echo \"[{\\\"key\\\":\\\"args\\\",\\\"value\\\":\\\"$*\\\"},{\\\"key\\\":\\\"x\\\",\\\"value\\\":\\\"$x\\\"}]\"\n");
		TestFiles.write(dir.resolve("topic.sh"), "echo \"[{\\\"key\\\":\\\"amount\\\",\\\"value\\\":\\\"$c365_amount\\\"},{\\\"key\\\":\\\"region\\\",\\\"value\\\":\\\"$c365_region\\\"}]\"\n");
		// Writes init.txt, the file startWorker waits for to know that onInit ran.
		TestFiles.write(dir.resolve("init.sh"), "echo init > " + dir.resolve("init.txt") + "\n");
		// Template of a cmd:run-command event that runs FILENAME from the temp folder with
		// GREETING hi; %s takes the script name.
		String cmd = "{\"perform\":\"cmd:run-command\",\"params\":{\"FILELOCATIONABS\":\"" + dir + "\",\"FILENAME\":\"%s\",\"GREETING\":\"hi\"}}";
		// Defines five features across the command, topic and sensor kinds, plus one adapter, with
		// the temp folder as the repo. The byid feature has no onExecute, only an id, and
		// featureWithIdRunsRepoScriptWithParams expects that script to run from the repo.
		TestFiles.write(TestFiles.BASE.resolve("link.capabilities.json"), "{\"features\":{"
				+ "\"hello\":{\"available\":[\"command\"],\"onExecute\":" + String.format(cmd, "hello.sh") + ",\"onInit\":" + String.format(cmd, "init.sh") + "},"
				+ "\"fail\":{\"available\":[\"command\"],\"onExecute\":" + String.format(cmd, "fail.sh") + "},"
				+ "\"byid\":{\"available\":[\"command\"],\"id\":\"byid.sh\"},"
				+ "\"invoice\":{\"available\":[\"topic\"],\"onExecute\":" + String.format(cmd, "topic.sh") + "},"
				+ "\"temp\":{\"available\":[\"sensor\"]}},"
				+ "\"adapters\":{\"rest\":{}},\"repos\":[\"" + dir + "\"]}");
		// Supplies region north, which topicProcessesExternalTasks expects in the topic script's
		// output.
		TestFiles.write(TestFiles.BASE.resolve("invoice.properties"), "region=north\n");
		params = Standin.params("link");
		// init runs on its own daemon thread, so the tests can go on while the worker runs and the
		// JVM can exit afterwards.
		Thread worker = new Thread(() -> {
			try {
				new ManagerBotCommand().init(params);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		worker.setDaemon(true);
		worker.start();
		// Blocks the class until onInit's script has run, within the waitFor limit.
		Standin.waitFor(() -> Files.exists(dir.resolve("init.txt")));
	}

	/**
	 * Posts the job, takes the job id from the server's JSON answer by regex, and waits until a
	 * received path containing "/id/" shows that the worker posted its result.
	 */
	private static String remoteOperation(String jobKey, String jobType, String jobParams) throws Exception {
		String answer = Standin.admin("remoteop?worker=link&jobKey=" + jobKey + "&jobType=" + jobType, jobParams);
		String id = answer.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
		Standin.waitFor(() -> Standin.received("workerapp/remoteop/" + id).contains("/" + id + "/"));
		return Standin.received("workerapp/remoteop/" + id);
	}

	@Test
	void registersWithCapabilitiesAndRunsOnInit() {
		String register = Standin.received("workerapp/worker/register");
		// The register body carries the capabilities as an escaped JSON string, hence the
		// backslash-quoted keys; the command features appear in file order.
		assertTrue(register.contains("\\\"COMMAND\\\":[\\\"hello\\\",\\\"fail\\\",\\\"byid\\\"]"), register);
		assertTrue(register.contains("\\\"TOPIC\\\":[\\\"invoice\\\"]"));
		assertTrue(register.contains("\\\"SENSOR\\\":[\\\"temp\\\"]"));
		assertTrue(register.contains("\\\"ADAPTER\\\":[\\\"rest\\\"]"));
	}

	@Test
	void missingCapabilitiesFileIsWrittenAndStopsTheStart() {
		ConsoleParams none = Standin.params("nocaps");
		// A worker without a capabilities file makes the websocket endpoint throw, and the file is
		// still created for the next start.
		RuntimeException stop = assertThrows(RuntimeException.class, () -> new WebsocketClientEndpoint(none, message -> { }));
		assertTrue(stop.getMessage().contains("Created a new file"));
		assertTrue(Files.exists(TestFiles.BASE.resolve("nocaps.capabilities.json")));
	}

	@Test
	void remoteOperationPostsSuccessOrFailure() throws Exception {
		// The jobKey HELLO in capitals still reaches the hello feature, and the job's GREETING yo
		// replaces the configured hi.
		String success = remoteOperation("HELLO", "COMMAND", "{\"data\":[{\"key\":\"GREETING\",\"value\":\"yo\"}]}");
		assertTrue(success.contains("/success\""));
		assertTrue(success.contains("\\\"key\\\":\\\"greeting\\\",\\\"value\\\":\\\"yo\\\""));

		// Non-JSON job params still let the feature run; the script's failure goes to the failed
		// path with an exceptionReference query.
		String failed = remoteOperation("fail", "COMMAND", "not json");
		assertTrue(failed.contains("/failed\",\"query\":\"exceptionReference="));
		assertTrue(failed.contains("\\\"key\\\":\\\"stdError\\\",\\\"value\\\":\\\"nope\\\""));
	}

	@Test
	void featureWithIdRunsRepoScriptWithParams() throws Exception {
		// The x value 7 reaches the script both as its argument list and as the environment
		// variable x.
		String byId = remoteOperation("byid", "COMMAND", "{\"data\":[{\"key\":\"x\",\"value\":\"7\"}]}");
		assertTrue(byId.contains("\\\"key\\\":\\\"args\\\",\\\"value\\\":\\\"7\\\""));
		assertTrue(byId.contains("\\\"key\\\":\\\"x\\\",\\\"value\\\":\\\"7\\\""));
	}

	@Test
	void unmatchedJobKeyOrTypeLogsCommandNotFound() throws Exception {
		// An unknown key and a known key under the wrong type should each log
		// WORKER-COMMANDNOTFOUND; a split with more than 2 parts means at least two occurrences.
		Standin.admin("remoteop?worker=link&jobKey=missing&jobType=COMMAND", "{}");
		Standin.admin("remoteop?worker=link&jobKey=hello&jobType=TOPIC", "{}");
		Standin.waitFor(() -> Standin.received("auditlog").split("WORKER-COMMANDNOTFOUND").length > 2);
		assertTrue(Standin.received("auditlog").contains("Command for worker key missing not found."));
	}

	@Test
	void topicProcessesExternalTasks() throws Exception {
		// Two tasks: t1 with amount 5 and t2 with an empty amount; only t1's completion is
		// asserted.
		Standin.admin("externaltasks?topic=invoice", "[{\"itemIdentifier\":\"t1\",\"customFields\":[{\"customField\":{\"itemIdentifier\":\"amount\"},\"textValue\":\"5\"}]},"
				+ "{\"itemIdentifier\":\"t2\",\"customFields\":[{\"customField\":{\"itemIdentifier\":\"amount\"},\"textValue\":\"\"}]}]");
		remoteOperation("invoice", "TOPIC", "{}");
		String tasks = Standin.received("processapp/externaltasks/task");
		assertTrue(tasks.contains("task/t1/complete\",\"query\":\"workerId=link\""), tasks);
		// Whitespace and escaped newlines are stripped first, since the recorded body may be
		// pretty-printed.
		assertTrue(tasks.replaceAll("\\\\n|\\s", "").contains("\\\"key\\\":\\\"amount\\\",\\\"value\\\":\\\"5\\\""));
		assertTrue(tasks.replaceAll("\\\\n|\\s", "").contains("\\\"key\\\":\\\"region\\\",\\\"value\\\":\\\"north\\\""));
	}

	@Test
	void testModeTakesTaskFromFileAndPostsNothing() throws Exception {
		// With test suffix dev, the task values come from order_dev.properties instead of the
		// server, e.g. amount 3.
		TestFiles.write(TestFiles.BASE.resolve("order_dev.properties"), "amount=3\n");
		ConsoleParams testParams = Standin.params("testmode");
		testParams.setTestProfileSuffix("dev");
		CockpitListenerEvent event = GsonCockpit.createDefault().fromJson(String.format(
				"{\"perform\":\"cmd:run-command\",\"params\":{\"FILELOCATIONABS\":\"%s\",\"FILENAME\":\"topic.sh\"}}", dir), CockpitListenerEvent.class);
		CockpitHttpResponse<CockpitGenericData> result = new ProcessCommand().processExternalTasks(testParams, null, "order", "testmode", null,
				new CockpitManagerFeature(), event);
		assertTrue(result.isSuccess());
		assertEquals("3", result.getResult().getDataEntryValue("amount"));
		// No completion with workerId testmode shows that test mode posted nothing.
		assertFalse(Standin.received("processapp/externaltasks/task").contains("workerId=testmode"));
	}

	@Test
	void aboutPostsAdapterDescription() throws Exception {
		// The about request's protocol, host and port should come back joined as a URL in the
		// result.
		String id = Standin.admin("about?worker=link", "{\"host\":\"erp.local\",\"protocol\":\"https\",\"port\":443,\"dxcontextname\":\"ERP\"}")
				.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
		Standin.waitFor(() -> Standin.received("remoteadapter/result/" + id).contains("ERP"));
		assertTrue(Standin.received("remoteadapter/result/" + id).contains("https://erp.local:443"));
	}

	@Test
	void workerConfigIsReadThroughPropertiesFile() {
		// prepareWorker reads the worker key from the link properties file.
		assertEquals("link", new SchedulerCommand().prepareWorker(params).getObjexternalkey());
	}

	@Test
	void processActionListsAndStarts() {
		// Registers process p1, named Onboarding, with a customer field. Without a process id the
		// command lists processes; with one it starts that process.
		Standin.admin("process?id=p1&name=Onboarding", "{\"data\":[{\"key\":\"customer\",\"value\":\"x\"}]}");
		ConsoleParams processParams = Standin.params("proc");
		assertTrue(new ProcessCommand().executeProcessCommand(processParams).getResult().contains("Onboarding"));
		processParams.setProcessId("p1");
		CockpitHttpResponse<String> start = new ProcessCommand().executeProcessCommand(processParams);
		assertTrue(start.isSuccess());
		// The start request body must carry the process's customer value.
		assertTrue(Standin.received("processapp/process/p1/start").contains("\\\"value\\\": \\\"x\\\""));
	}

	@Test
	void processActionPrintsWhyItFailed() throws Exception {
		// Port 1 points the client away from the server, so the process command fails and main
		// must print why.
		TestFiles.write(TestFiles.BASE.resolve("down-dev.properties"), "c365.host=localhost\nc365.port=1\nc365.protocol=http\n");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture what main prints and is restored in finally, even if
		// main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			ManagerCommander.main(new String[] {"process", "-props", "down-dev.properties"});
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("failed"), printed.toString());
	}

	@Test
	void downloadFetchesManagerJar() throws Exception {
		// Runs only when the HTTPS side started and the download host resolves to this machine;
		// otherwise the test is skipped.
		Assumptions.assumeTrue(System.getProperty("standin.https") != null
				&& InetAddress.getByName("downloads.vendor.example").isLoopbackAddress(), "download host is not pointed at this machine");
		// Stores "jar-content" at the beta repo path, so the download returns it.
		Standin.admin("file?path=/repo/beta/manager.jar", "jar-content");
		Path target = Files.createTempDirectory("download");
		String saved = new ManagerCommand().downloadManager(new ConsoleParams(), target.toString(), null);
		assertEquals("jar-content", TestFiles.read(Path.of(saved)));
	}
}
