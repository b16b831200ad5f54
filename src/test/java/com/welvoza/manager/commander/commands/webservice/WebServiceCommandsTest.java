/*
 * Starts one local HTTP server for the whole class and writes an "echo" profile into
 * wst-dev.properties that points at the server's port. The server's handler echoes each request's
 * method, query and body as JSON. On path /soap it instead returns an XML envelope carrying the
 * SOAPAction header and the body length, and /missing answers 404. Each test builds a ws:execute
 * event from JSON, runs it through ManagerEventProcessor.processEvent with the shared params, and
 * checks the success flag and the reply text. The last test starts a separate HTTPS server with a
 * freshly generated self-signed key and expects the command to fail against it.
 */
package com.welvoza.manager.commander.commands.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.TestFiles;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitGenericData;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ws:execute against a local HTTP server that answers what it got (JSON) or a SOAP reply.
 */
class WebServiceCommandsTest {

	/**
	 * Shared by all tests; started once in startServer and stopped in stopServer.
	 */
	private static HttpServer server;
	private static ConsoleParams params;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default; the
		// real port is read back from getAddress when the profile is written.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// The body is read fully before replying; a GET without a body gives the empty string
			// here.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A missing query comes back as the quoted string "null", while an empty body is
			// written as JSON null and any other body is inserted raw, so a JSON body stays a
			// nested object; for example GET /echo?a=1 gives
			// {"method":"GET","query":"a=1","body":null}.
			String answer = exchange.getRequestURI().getPath().equals("/soap")
					? "<Envelope><Body><Result action=\"" + exchange.getRequestHeaders().getFirst("SOAPAction") + "\">" + body.length() + "</Result></Body></Envelope>"
					: "{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\"" + exchange.getRequestURI().getQuery() + "\",\"body\":" + (body.isEmpty() ? "null" : body) + "}";
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// /missing still sends the echo body but with status 404; every other path gets 200
			// with the exact byte length.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		params = TestFiles.params("wst", "wst-dev.properties");
		// The tests rely on $baseUrl in event URLs resolving to this server through these echo
		// entries.
		TestFiles.write(TestFiles.BASE.resolve("wst-dev.properties"),
				"echo.protocol=http\necho.host=localhost\necho.port=" + server.getAddress().getPort() + "\necho.username=u\necho.password=p\n");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/**
	 * Parses the event with the default GsonCockpit and passes null for the env map and incoming
	 * data, so only the event and the profile file drive the command.
	 */
	private static CockpitHttpResponse<CockpitGenericData> run(String eventJson) {
		CockpitListenerEvent event = GsonCockpit.createDefault().fromJson(eventJson, CockpitListenerEvent.class);
		return ManagerEventProcessor.processEvent(null, event, params, "test", null, null, null, null, null);
	}

	@Test
	void getAndPostReturnReplyBody() {
		// The "a" param fills $a in the URL, which is why the server sees the query a=1.
		CockpitHttpResponse<CockpitGenericData> get = run("{\"perform\":\"ws:execute\",\"credentials\":\"echo\",\"params\":{\"url\":\"$baseUrl/echo?a=$a\",\"method\":\"GET\",\"a\":\"1\"}}");
		assertTrue(get.isSuccess());
		assertEquals("{\"method\":\"GET\",\"query\":\"a=1\",\"body\":null}", get.getResponse());

		// The step gives no method, yet the server reports POST, so a step with a body and no
		// method is sent as POST; the body reaches the reply unquoted because the handler inserts
		// it raw.
		CockpitHttpResponse<CockpitGenericData> post = run("{\"perform\":\"ws:execute\",\"credentials\":\"echo\",\"steps\":[{\"url\":\"$baseUrl/echo\",\"body\":\"{\\\"b\\\":2}\"}]}");
		assertTrue(post.isSuccess());
		assertEquals("{\"method\":\"POST\",\"query\":\"null\",\"body\":{\"b\":2}}", post.getResponse());
	}

	@Test
	void soapSendsActionAndReadsXml() {
		// "<Envelope/>" is 11 characters, so the server's Result element carries 11 together with
		// the urn:get action header.
		CockpitHttpResponse<CockpitGenericData> soap = run("{\"perform\":\"ws:execute\",\"credentials\":\"echo\",\"params\":{\"url\":\"$baseUrl/soap\",\"type\":\"soap\","
				+ "\"action\":\"urn:get\",\"body\":\"<Envelope/>\"}}");
		assertTrue(soap.isSuccess());
		assertTrue(soap.getResponse().contains("<Result action=\"urn:get\">11</Result>"));
	}

	@Test
	void errorStatusOrMissingProfileFails() {
		// A 404 reply counts as failure.
		assertFalse(run("{\"perform\":\"ws:execute\",\"credentials\":\"echo\",\"params\":{\"url\":\"$baseUrl/missing\",\"method\":\"GET\"}}").isSuccess());
		// No "nothere" entries exist in the properties file, so the profile lookup fails.
		assertFalse(run("{\"perform\":\"ws:execute\",\"credentials\":\"nothere\",\"params\":{\"url\":\"http://localhost:1/\"}}").isSuccess());
		// a failed step fails the run, whatever the steps around it gave
		assertFalse(run("{\"perform\":\"ws:execute\",\"credentials\":\"echo\",\"steps\":[{\"url\":\"$baseUrl/echo\",\"method\":\"GET\"},"
				+ "{\"url\":\"$baseUrl/missing\",\"method\":\"GET\"},{\"url\":\"$baseUrl/echo\",\"method\":\"GET\"}]}").isSuccess());
	}

	@Test
	void untrustedSelfSignedServerFails() throws Exception {
		Path store = Files.createTempDirectory("wst").resolve("self.p12");
		// Runs the JDK's keytool to write an RSA key pair with a self-signed CN=localhost
		// certificate into a PKCS12 store; waitFor blocks until keytool ends, before the store is
		// read.
		new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", store.toString(),
				"-storepass", "changeit", "-alias", "self", "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start().waitFor();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(Files.newInputStream(store), "changeit".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and random source make the context use its defaults; only the key
		// managers matter for serving.
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", exchange -> {
			// Length -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		https.start();
		try {
			// The self-signed certificate is in no default trust store, so the TLS handshake
			// should be rejected even though the server would answer 200.
			assertFalse(run("{\"perform\":\"ws:execute\",\"credentials\":\"echo\",\"params\":{\"url\":\"https://localhost:"
					+ https.getAddress().getPort() + "/\",\"method\":\"GET\"}}").isSuccess());
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the HTTPS server running.
			https.stop(0);
		}
	}
}
