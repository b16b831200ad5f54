/*
 * Calls ManagerEventProcessor.processEvent directly with events built in code. The tests check how
 * the perform prefix picks a command, and that a null event or a throwing command gives an
 * unsuccessful response instead of an exception. They also check that values in the env map reach
 * a shell script's environment, and how runForEach changes which input entries end up in the
 * result. dummy:echo returns entries taken from its incoming data.
 */
package com.welvoza.manager.commander.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.TestFiles;

import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataMap;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ManagerEventProcessorTest {

	private final ConsoleParams params = TestFiles.params("events", "events-dev.properties");

	private static CockpitListenerEvent event(String perform) {
		CockpitListenerEvent event = new CockpitListenerEvent();
		event.setPerform(perform);
		return event;
	}

	/**
	 * Arguments are taken in groups of three and passed in order to addDataEntry; a count that is
	 * not a multiple of three throws ArrayIndexOutOfBoundsException.
	 */
	private static CockpitGenericDataHierarchy input(String... keyValues) {
		CockpitAdapterDataMap dataMap = new CockpitAdapterDataMap();
		for (int i = 0; i < keyValues.length; i += 3) {
			dataMap.addDataEntry(keyValues[i], keyValues[i + 1], keyValues[i + 2]);
		}
		CockpitGenericDataHierarchy input = new CockpitGenericDataHierarchy();
		input.setDataMap(dataMap);
		return input;
	}

	/**
	 * The env map and input go in the last two arguments; the other optional arguments stay null.
	 */
	private CockpitHttpResponse<CockpitGenericData> process(CockpitListenerEvent event, Map<String, Object> env, CockpitGenericDataHierarchy input) {
		return ManagerEventProcessor.processEvent(null, event, params, "test", null, null, null, env, input);
	}

	@Test
	void prefixMatchesWholeAndIgnoresCase() {
		// "DUMMY" still selects the dummy command, so prefix matching ignores case.
		CockpitHttpResponse<CockpitGenericData> upper = process(event("DUMMY:echo"), null, input("", "a", "1"));
		assertTrue(upper.isSuccess());
		assertEquals("1", upper.getResult().getDataEntryValue("a"));

		// "dummyx" starts with "dummy" but selects nothing, and the failure message quotes the
		// whole perform value.
		CockpitHttpResponse<CockpitGenericData> longer = process(event("dummyx:echo"), null, input("", "a", "1"));
		assertFalse(longer.isSuccess());
		assertTrue(longer.getMessage().contains("dummyx:echo"));
		assertFalse(process(null, null, null).isSuccess());
	}

	@Test
	void throwingCommandGivesFailure() {
		// dummy needs incoming data; without it the command throws
		CockpitHttpResponse<CockpitGenericData> response = process(event("dummy:echo"), null, null);
		assertFalse(response.isSuccess());
		assertTrue(response.getMessage().contains("failed"));
	}

	@Test
	void envParamsReachTheCommand() throws Exception {
		Path dir = Files.createTempDirectory("env");
		// The script prints a one-entry JSON array whose value comes from the environment variable
		// c365_amount.
		TestFiles.write(dir.resolve("env.sh"), "echo \"[{\\\"key\\\":\\\"seen\\\",\\\"value\\\":\\\"$c365_amount\\\"}]\"\n");
		CockpitListenerEvent event = event("cmd:run-command");
		// These two params point the command at the script's directory and file name.
		event.addParam("FILELOCATIONABS", dir.toString());
		event.addParam("FILENAME", "env.sh");
		// The env entry c365_amount=5 must reach the script, so the reply entry "seen" holds 5.
		CockpitHttpResponse<CockpitGenericData> response = process(event, Map.of("c365_amount", "5"), null);
		assertTrue(response.isSuccess());
		assertEquals("5", response.getResult().getDataEntryValue("seen"));
	}

	@Test
	void runForEachRunsOncePerRecord() {
		CockpitListenerEvent event = event("dummy:echo");
		event.setRunForEach(true);
		// With runForEach set, entries from both input groups, r1 and r2, appear in the result.
		CockpitHttpResponse<CockpitGenericData> response = process(event, null, input("r1", "a", "1", "r2", "b", "2"));
		assertTrue(response.isSuccess());
		assertEquals("1", response.getResult().getDataEntryValue("a"));
		assertEquals("2", response.getResult().getDataEntryValue("b"));

		// Without runForEach, the second group's entry b does not appear in the result.
		CockpitHttpResponse<CockpitGenericData> once = process(event("dummy:echo"), null, input("r1", "a", "1", "r2", "b", "2"));
		assertEquals(null, once.getResult().getDataEntryValue("b"));
	}
}
