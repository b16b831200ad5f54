/*
 * Starts one CockpitStandin server per test JVM on a free local port the first time this class is
 * used. Tests drive and inspect that server through its /admin/ HTTP paths. params points a worker
 * at that port, and waitFor polls for the worker's asynchronous actions.
 */
package com.welvoza.manager.commander;

import com.welvoza.manager.standin.CockpitStandin;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

/**
 * The Cockpit server stand-in, started once for all tests, and calls of its admin paths.
 */
public final class Standin {

	public static final int PORT;

	static {
		// Binding port 0 lets the system pick a free port, which is released on close so the
		// server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			PORT = socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		try {
			CockpitStandin.start(PORT, 443, "stubs/standin.p12", "changeit");
		} catch (Exception e) {
			// port 443 is not ours here: no HTTPS side, the download test is skipped
			System.clearProperty("standin.https");
			// The second attempt runs HTTP only; if it fails too, class initialisation fails and
			// every test that uses this class errors.
			try {
				CockpitStandin.start(PORT, 0, null, null);
			} catch (Exception e1) {
				throw new IllegalStateException(e1);
			}
		}
	}

	private Standin() {
	}

	public static String admin(String pathAndQuery, String body) {
		try {
			// Every admin call is a POST, and a null body is sent as empty.
			HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + "/admin/" + pathAndQuery))
					.POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body)).build();
			return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the text of what the server recorded for that REST path; tests search it with
	 * contains.
	 */
	public static String received(String restPath) {
		return admin("received?path=" + restPath, null);
	}

	/** Params of a worker connected to the stand-in. */
	public static ConsoleParams params(String worker) {
		ConsoleParams params = TestFiles.params(worker, worker + "-dev.properties");
		// Each call overwrites the file and points both the worker's own profile and the c365
		// profile at this server.
		TestFiles.write(TestFiles.BASE.resolve(worker + "-dev.properties"), worker + ".cockpitUrl=http://localhost:" + PORT + "/cockpit/\n"
				+ worker + ".username=u\n" + worker + ".password=p\nc365.host=localhost\nc365.port=" + PORT + "\nc365.protocol=http\n");
		params.setHost("localhost");
		params.setPort(PORT);
		params.setProtocol("http");
		params.setContextPath("/cockpit");
		return params;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 150 times at 100 ms, about 15 seconds, then checks once more before failing
		// the test.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not met in time");
		}
	}
}
