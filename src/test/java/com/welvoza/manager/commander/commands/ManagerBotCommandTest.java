/*
 * Starts one ManagerBotCommand worker for the whole class on a daemon thread and drives it over
 * HTTP on a free local port. startWorker first writes shell scripts and a bot.capabilities.json
 * into a temp folder, which define features, schedules and a folder watcher. Features are called
 * through /command?cmd=<name>, and the schedules and the watcher run scripts that append to text
 * files, which the tests poll with waitFor. send turns any failure into null, and safe turns a
 * thrown RuntimeException into false, so polling tolerates a server that is not listening yet.
 * Every test except firstStartWritesPropertiesTemplate relies on startWorker having seen /health
 * answer 200.
 */
package com.welvoza.manager.commander.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.TestFiles;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The worker started as the bot action does it: web server, schedules and folder watchers.
 */
class ManagerBotCommandTest {

	/**
	 * One client is shared by every request of the class.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Holds the scripts, the watched "in" folder and the text files that the scripts append to.
	 */
	private static Path dir;
	/**
	 * Chosen in startWorker before the worker starts, and read by send to build each URL.
	 */
	private static int port;

	@BeforeAll
	static void startWorker() throws Exception {
		dir = Files.createTempDirectory("bot");
		// already.txt exists before the worker starts, and the watcher test expects it to reach
		// file.sh through the trigger feature.
		Path in = Files.createDirectories(dir.resolve("in"));
		TestFiles.write(in.resolve("already.txt"), "x");
		// Prints a plain line and then a JSON array whose greeting value is the shell's $GREETING,
		// which the feature params set to hi.
		TestFiles.write(dir.resolve("hello.sh"), "echo running\necho \"[{\\\"key\\\":\\\"greeting\\\",\\\"value\\\":\\\"$GREETING\\\"}]\"\n");
		// Writes to stderr and exits with 3; the test expects a 500 answer with stdError "broken".
		TestFiles.write(dir.resolve("fail.sh"), "echo broken >&2\nexit 3\n");
		// Appends one line per run as FILENAME|FILELOCATIONREL|EVENTKEY, for example
		// new.txt|sub|in.
		TestFiles.write(dir.resolve("file.sh"), "echo \"$FILENAME|$FILELOCATIONREL|$EVENTKEY\" >> " + dir.resolve("seen.txt") + "\n");
		// tick, once and never each append to their own file, so scheduleRunsAtStartup can count
		// the runs of s1, s2 and s3.
		TestFiles.write(dir.resolve("tick.sh"), "echo tick >> " + dir.resolve("ticks.txt") + "\n");
		TestFiles.write(dir.resolve("once.sh"), "echo once >> " + dir.resolve("once.txt") + "\n");
		TestFiles.write(dir.resolve("never.sh"), "echo never >> " + dir.resolve("never.txt") + "\n");
		// Ends with a JSON object instead of an array, after a log line.
		TestFiles.write(dir.resolve("obj.sh"), "echo running\necho '{\"answer\":\"42\"}'\n");
		// Names gone.txt as the result file, which nothing creates, for the failing download case.
		TestFiles.write(dir.resolve("gone.sh"), "echo '[{\"key\":\"fileAbsoluteLocation\",\"value\":\"" + dir.resolve("gone.txt") + "\"}]'\n");
		// Names hello.sh as the result file, so a download returns that script's own text.
		TestFiles.write(dir.resolve("dl.sh"), "echo '[{\"key\":\"fileAbsoluteLocation\",\"value\":\"" + dir.resolve("hello.sh") + "\"}]'\n");
		TestFiles.write(TestFiles.BASE.resolve("bot-dev.properties"), "c365.host=localhost\nc365.port=1\nc365.protocol=http\n");
		// A run-command event with %s for the script name; FILELOCATIONABS is the temp folder and
		// GREETING is hi. Each feature and schedule fills in its own script through String.format.
		String cmd = "{\"perform\":\"cmd:run-command\",\"params\":{\"FILELOCATIONABS\":\"" + dir + "\",\"FILENAME\":\"%s\",\"GREETING\":\"hi\"}}";
		// s1 has a cron year of 2099 plus runAtStartup, s2 has runAtStartup and no cron, and s3
		// has neither. The "in" watcher runs the script given as its key on onCreate, and "files"
		// serves from the in folder.
		TestFiles.write(TestFiles.BASE.resolve("bot.capabilities.json"), "{\"features\":{"
				+ "\"echo\":{\"available\":[\"service\"],\"onExecute\":{\"perform\":\"dummy:echo\"}},"
				+ "\"hello\":{\"available\":[\"service\"],\"onExecute\":" + String.format(cmd, "hello.sh") + "},"
				+ "\"fail\":{\"available\":[\"service\"],\"onExecute\":" + String.format(cmd, "fail.sh") + "},"
				+ "\"dl\":{\"available\":[\"service\"],\"onExecute\":" + String.format(cmd, "dl.sh") + "},"
				+ "\"obj\":{\"available\":[\"service\"],\"onExecute\":" + String.format(cmd, "obj.sh") + "},"
				+ "\"gone\":{\"available\":[\"service\"],\"onExecute\":" + String.format(cmd, "gone.sh") + "},"
				+ "\"trigger\":{\"available\":[\"service\"],\"onExecute\":{\"perform\":\"manager:trigger\",\"params\":{\"key\":\"IN\",\"event\":\"onCreate\"}}},"
				+ "\"match\":{\"available\":[\"service\"],\"onExecute\":{\"perform\":\"contentmatcher:match-text\"}},"
				+ "\"files\":{\"available\":[\"service\"],\"onExecute\":{\"perform\":\"webserver:download\",\"params\":{\"downloadFolder\":\"" + in + "\"}}}},"
				+ "\"scheduled\":{\"s1\":{\"cron\":\"0 0 0 1 1 ? 2099\",\"runAtStartup\":true,\"event\":" + String.format(cmd, "tick.sh") + "},"
				+ "\"s2\":{\"runAtStartup\":true,\"event\":" + String.format(cmd, "once.sh") + "},\"s3\":{\"event\":" + String.format(cmd, "never.sh") + "}},"
				+ "\"watchers\":{\"in\":{\"type\":\"folder\",\"location\":\"" + in + "\",\"events\":{\"onCreate\":"
				+ "{\"perform\":\"cmd:run-command\",\"key\":\"" + dir.resolve("file.sh") + "\"}}}}}");
		// Port 0 lets the system pick a free port, and closing the socket releases it for the
		// worker's web server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ConsoleParams params = TestFiles.params("bot", "bot-dev.properties");
		params.setSkipWebsocket(true);
		params.setWebserverPort(port);
		// init runs on its own thread so startWorker can go on to poll /health. Runnable cannot
		// throw a checked exception, so it is wrapped in IllegalStateException.
		Thread worker = new Thread(() -> {
			try {
				new ManagerBotCommand().init(params);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread does not keep the JVM alive once the tests end.
		worker.setDaemon(true);
		worker.start();
		// Polls for about ten seconds. Until the server listens, send returns null, and the
		// statusCode call fails inside safe.
		waitFor(() -> send("GET", "/health", null).statusCode() == 200);
	}

	/**
	 * Uses a 30 second timeout, and a null body means the request carries no content. Any
	 * exception yields null, so callers that use the answer directly fail with a
	 * NullPointerException.
	 */
	private static HttpResponse<String> send(String method, String path, String body) {
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).timeout(Duration.ofSeconds(30));
			request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
			return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Tries up to 100 times with 100 ms pauses, then checks once more so a late success still
	 * passes and a timeout fails with a message.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !safe(condition); i++) {
			Thread.sleep(100);
		}
		assertTrue(safe(condition), "condition not met in time");
	}

	/**
	 * Turns a RuntimeException, such as the NullPointerException from a null response, into false
	 * so polling goes on.
	 */
	private static boolean safe(java.util.function.BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Test
	void firstStartWritesPropertiesTemplate() throws Exception {
		// Runs init on the test thread for a worker named "new". It then expects
		// new.capabilities.json to exist and fresh-dev.properties to hold placeholders plus a
		// cockpitUrl key prefixed with "fresh".
		ConsoleParams params = TestFiles.params("new", "fresh-dev.properties");
		params.setSkipWebsocket(true);
		new ManagerBotCommand().init(params);
		assertTrue(Files.exists(TestFiles.BASE.resolve("new.capabilities.json")));
		String template = TestFiles.read(TestFiles.BASE.resolve("fresh-dev.properties"));
		assertTrue(template.contains("c365.username=USERNAME"));
		assertTrue(template.contains("c365.password=PASSWORD"));
		assertTrue(template.contains("fresh.cockpitUrl="));
	}

	@Test
	void healthAnswersMemory() {
		HttpResponse<String> health = send("GET", "/health", null);
		assertEquals(200, health.statusCode());
		assertTrue(health.body().contains("serverMaxMemory"));
	}

	@Test
	void commandRunsFeatureWithBodyOrQuery() {
		// JSON body fields come back as key/value entries; whitespace is stripped so the
		// formatting of the answer does not matter.
		HttpResponse<String> post = send("POST", "/command?cmd=echo", "{\"a\":\"1\"}");
		assertEquals(200, post.statusCode());
		assertTrue(post.body().replaceAll("\\s", "").contains("\"key\":\"a\",\"value\":\"1\""));
		// On GET, query parameters other than cmd become the entries.
		HttpResponse<String> get = send("GET", "/command?cmd=echo&x=5", null);
		assertTrue(get.body().replaceAll("\\s", "").contains("\"key\":\"x\",\"value\":\"5\""));
		assertEquals(404, send("POST", "/command?cmd=unknown", "{}").statusCode());
		// a plain body whose text has the words of the data wrapper
		assertTrue(send("POST", "/command?cmd=echo", "{\"note\":\"key data value\"}").body().replaceAll("\\s", "").contains("\"key\":\"note\",\"value\":\"keydatavalue\""));
	}

	@Test
	void runCommandGivesOutputAndEntries() {
		// The script output comes back as a stdResponse entry, and the JSON array it prints adds
		// its own entries.
		HttpResponse<String> hello = send("POST", "/command?cmd=hello", "{}");
		assertEquals(200, hello.statusCode());
		String body = hello.body().replaceAll("\\s", "");
		assertTrue(body.contains("\"key\":\"stdResponse\""));
		assertTrue(body.contains("\"key\":\"greeting\",\"value\":\"hi\""));

		HttpResponse<String> fail = send("POST", "/command?cmd=fail", "{}");
		// A nonzero exit gives status 500, with stderr in stdError.
		assertEquals(500, fail.statusCode());
		assertTrue(fail.body().replaceAll("\\s", "").contains("\"key\":\"stdError\",\"value\":\"broken\""));
		// log lines before a JSON object at the end of the output
		assertTrue(send("POST", "/command?cmd=obj", "{}").body().replaceAll("\\s", "").contains("\"key\":\"stdError\",\"value\":\"42\""));
	}

	@Test
	void downloadStreamsResultFile() {
		// A download flag without a value streams the file named by fileAbsoluteLocation, so the
		// body equals hello.sh.
		HttpResponse<String> download = send("GET", "/command?cmd=dl&download", null);
		assertEquals(TestFiles.read(dir.resolve("hello.sh")), download.body());
		// hello names no result file, so the answer is 500 and still carries stdResponse.
		HttpResponse<String> noFile = send("GET", "/command?cmd=hello&download", null);
		assertEquals(500, noFile.statusCode());
		assertTrue(noFile.body().contains("stdResponse"), noFile.body());
		assertEquals(500, send("GET", "/command?cmd=gone&download", null).statusCode());
	}

	@Test
	void downloadFeatureStreamsFileInsideFolder() {
		// The file parameter is resolved inside downloadFolder, and a ../ path out of it answers
		// 500.
		assertEquals("x", send("GET", "/command?cmd=files&download&file=already.txt", null).body());
		assertEquals(500, send("GET", "/command?cmd=files&download&file=../hello.sh", null).statusCode());
	}

	@Test
	void scheduleRunsAtStartup() throws Exception {
		// After both files exist, the one second pause leaves room for any extra run to append
		// before once.txt is checked for a single line.
		waitFor(() -> Files.exists(dir.resolve("ticks.txt")) && Files.exists(dir.resolve("once.txt")));
		Thread.sleep(1000);
		// without a cron: once when it runs at startup, else never
		assertEquals("once\n", TestFiles.read(dir.resolve("once.txt")));
		assertFalse(Files.exists(dir.resolve("never.txt")));
	}

	@Test
	void watcherRunsOnCreateAndTriggerRunsExistingFiles() throws Exception {
		Thread.sleep(500);
		// Written in a nested sub folder after half a second, so seen.txt should show the name,
		// the folder relative to the watched one, and the watcher key.
		TestFiles.write(dir.resolve("in/sub/new.txt"), "y");
		waitFor(() -> TestFiles.read(dir.resolve("seen.txt")).contains("new.txt|sub|in"));
		// The trigger feature fires onCreate for key IN over files already present, giving an
		// empty relative folder for already.txt.
		assertEquals(200, send("POST", "/command?cmd=trigger", "{}").statusCode());
		waitFor(() -> TestFiles.read(dir.resolve("seen.txt")).contains("already.txt||in"));
	}

	@Test
	void contentMatcherReturns() {
		// contentmatcher:match-text without params is expected to answer with a body containing
		// success.
		assertTrue(send("POST", "/command?cmd=match", "{}").body().contains("success"));
	}
}
