package com.welvoza.manager.commander.commands.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.TestFiles;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;
import com.sun.net.httpserver.HttpServer;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitGenericData;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ws:execute against a local HTTP server that answers what it got (JSON) or a SOAP reply.
 */
class WebServiceCommandsTest {

	private static HttpServer server;
	private static ConsoleParams params;

	@BeforeAll
	static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer = exchange.getRequestURI().getPath().equals("/soap")
					? "<Envelope><Body><Result action=\"" + exchange.getRequestHeaders().getFirst("SOAPAction") + "\">" + body.length() + "</Result></Body></Envelope>"
					: "{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\"" + exchange.getRequestURI().getQuery() + "\",\"body\":" + (body.isEmpty() ? "null" : body) + "}";
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		params = TestFiles.params("wst", "wst-dev.properties");
		TestFiles.write(TestFiles.BASE.resolve("wst-dev.properties"),
				"echo.protocol=http\necho.host=localhost\necho.port=" + server.getAddress().getPort() + "\necho.username=u\necho.password=p\n");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	private static CockpitHttpResponse<CockpitGenericData> run(String eventJson) {
		CockpitListenerEvent event = GsonCockpit.createDefault().fromJson(eventJson, CockpitListenerEvent.class);
		return ManagerEventProcessor.processEvent(null, event, params, "test", null, null, null, null, null);
	}

	@Test
	void getAndPostReturnReplyBody() {
		CockpitHttpResponse<CockpitGenericData> get = run("{\"perform\":\"ws:execute\",\"credentials\":\"echo\",\"params\":{\"url\":\"$baseUrl/echo?a=$a\",\"method\":\"GET\",\"a\":\"1\"}}");
		assertTrue(get.isSuccess());
		assertEquals("{\"method\":\"GET\",\"query\":\"a=1\",\"body\":null}", get.getResponse());

		CockpitHttpResponse<CockpitGenericData> post = run("{\"perform\":\"ws:execute\",\"credentials\":\"echo\",\"steps\":[{\"url\":\"$baseUrl/echo\",\"body\":\"{\\\"b\\\":2}\"}]}");
		assertTrue(post.isSuccess());
		assertEquals("{\"method\":\"POST\",\"query\":\"null\",\"body\":{\"b\":2}}", post.getResponse());
	}

	@Test
	void soapSendsActionAndReadsXml() {
		CockpitHttpResponse<CockpitGenericData> soap = run("{\"perform\":\"ws:execute\",\"credentials\":\"echo\",\"params\":{\"url\":\"$baseUrl/soap\",\"type\":\"soap\","
				+ "\"action\":\"urn:get\",\"body\":\"<Envelope/>\"}}");
		assertTrue(soap.isSuccess());
		assertTrue(soap.getResponse().contains("<Result action=\"urn:get\">11</Result>"));
	}

	@Test
	void errorStatusOrMissingProfileFails() {
		assertFalse(run("{\"perform\":\"ws:execute\",\"credentials\":\"echo\",\"params\":{\"url\":\"$baseUrl/missing\",\"method\":\"GET\"}}").isSuccess());
		assertFalse(run("{\"perform\":\"ws:execute\",\"credentials\":\"nothere\",\"params\":{\"url\":\"http://localhost:1/\"}}").isSuccess());
	}
}
