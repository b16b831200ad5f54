/*
 * Runs the mon checks through ManagerEventProcessor.processEvent and reads back what they report.
 * run wraps a command name and JSON params in a CockpitListenerEvent, with the worker params of
 * Standin.params("mon") and no client or input. The tests then inspect what Standin received on
 * the auditlog path, with escaped quotes undone by sensors(), and the latest entries kept in
 * MonitoringCache under keys such as reach_closed.
 */
package com.welvoza.manager.commander.commands.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.Standin;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitGenericData;

import org.junit.jupiter.api.Test;

/**
 * The mon checks; their sensor entries go to the Cockpit stand-in.
 */
class MonitoringCommandsTest {

	/**
	 * The worker name "mon" comes back as workerId in every sensor entry the tests look for.
	 */
	private final ConsoleParams params = Standin.params("mon");

	private CockpitHttpResponse<CockpitGenericData> run(String command, String paramsJson) {
		CockpitListenerEvent event = GsonCockpit.createDefault().fromJson("{\"perform\":\"mon:" + command + "\",\"params\":" + paramsJson + "}",
				CockpitListenerEvent.class);
		return ManagerEventProcessor.processEvent(null, event, params, "test", null, null, null, null, null);
	}

	private static String sensors() {
		// Quotes arrive escaped as \", so they are unescaped to let assertions use plain JSON
		// fragments.
		return Standin.received("auditlog").replace("\\\"", "\"");
	}

	@Test
	void reachableOrNotIsSentAsSensor() {
		// Standin.PORT answers while port 1 is expected not to. Both entries are expected under
		// the default sensorKey SVC-UP with the key as itemIdentifier.
		assertTrue(run("isreachable", "{\"hostname\":\"127.0.0.1\",\"port\":\"" + Standin.PORT + "\",\"key\":\"open\",\"EVENTKEY\":\"reach\"}").isSuccess());
		CockpitHttpResponse<CockpitGenericData> closed = run("isreachable", "{\"hostname\":\"127.0.0.1\",\"port\":\"1\",\"key\":\"closed\",\"EVENTKEY\":\"reach\"}");
		assertFalse(closed.isSuccess());
		// With uncpath, a path is checked instead of a host, and sensorKey replaces SVC-UP.
		assertTrue(run("isreachable", "{\"uncpath\":\"/tmp\",\"key\":\"tmp\",\"sensorKey\":\"TMP-UP\"}").isSuccess());
		assertFalse(run("isreachable", "{\"uncpath\":\"/nothing/here\",\"key\":\"none\"}").isSuccess());
		// The cache key joins EVENTKEY and key with an underscore, and it holds the same text as
		// the failed response.
		assertEquals(closed.getResponse(), MonitoringCache.getLatest("reach_closed").getMessage());
		String sensors = sensors();
		assertTrue(sensors.contains("\"sensorKey\":\"SVC-UP\",\"sensorValue\":true,\"workerId\":\"mon\",\"itemIdentifier\":\"open\""), sensors);
		assertTrue(sensors.contains("\"sensorKey\":\"SVC-UP\",\"sensorValue\":false,\"workerId\":\"mon\",\"itemIdentifier\":\"closed\""));
		assertTrue(sensors.contains("\"sensorKey\":\"TMP-UP\",\"sensorValue\":true"));
	}

	@Test
	void waitIfReachableChecksStatusAndContent() {
		// The host value carries the path to the health resource, with two attempts and no pause,
		// so the failing case ends quickly.
		String host = "\"host\":\"127.0.0.1:" + Standin.PORT + "/cockpit/service/rest/health\",\"protocol\":\"http\",\"maxNrAttempts\":\"2\",\"waitSecondsBetweenAttempts\":\"0\"";
		assertTrue(run("waitifisreachable", "{" + host + "}").isSuccess());
		assertTrue(run("waitifisreachable", "{" + host + ",\"responseContains\":\"serverMaxMemory\"}").isSuccess());
		CockpitHttpResponse<CockpitGenericData> missing = run("waitifisreachable", "{" + host + ",\"responseContains\":\"not in the answer\"}");
		// When responseContains is not found in the answer, the message is "Not able to reach
		// address".
		assertEquals("Not able to reach address", missing.getMessage());
	}

	@Test
	void freeSpaceHeartbeatCockpitAndServiceChecksSendSensors() {
		// freespace is expected to send RS-USABLE and RS-TOTAL sensors, and heartbeat to leave a
		// cache entry under its EVENTKEY.
		run("freespace", "{\"EVENTKEY\":\"disk\"}");
		run("heartbeat", "{\"EVENTKEY\":\"beat\"}");
		// Cached as mon_cockpit, and the test expects its sensor value to be false.
		run("iscockpitrunning", "{\"key\":\"cockpit\",\"EVENTKEY\":\"mon\"}");
		// This assertion expects the answer of a host that is not Windows, which is also logged as
		// the sensor message.
		assertEquals("Service status monitoring is currently available on Windows only",
				run("servicecheck", "{\"key\":\"spooler\",\"serviceName\":\"Spooler\",\"EVENTKEY\":\"svc\"}").getResponse());
		run("systemcheck", "{}");
		String sensors = sensors();
		assertTrue(sensors.contains("\"sensorKey\":\"RS-USABLE\"") && sensors.contains("\"sensorKey\":\"RS-TOTAL\""), sensors);
		assertTrue(MonitoringCache.getLatest("beat") != null);
		assertEquals(Boolean.FALSE, MonitoringCache.getLatest("mon_cockpit").getSensorValue());
		assertTrue(sensors.contains("\"message\":\"Service status monitoring is currently available on Windows only\""));
	}
}
