/*
 * Runs r:execute and rpa:uipath-run events through ManagerEventProcessor.processEvent against a
 * temp folder that setUp prepares. setUp writes two R scripts in separate folders and a Main.xaml
 * project, and copies the shell script from stubs/uipath in as the robot executable. The rjobs
 * properties set robot.basePath to the robot folder and add a c365 profile. run replaces "DIR" in
 * the event JSON with the temp folder.
 */
package com.welvoza.manager.commander.commands.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.TestFiles;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitGenericData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * r:execute through RCaller and Rscript, and rpa:uipath-run with the robot stand-in of stubs/.
 */
class RAndRpaCommandsTest {

	private static Path dir;
	private static ConsoleParams params;

	@BeforeAll
	static void setUp() throws Exception {
		dir = Files.createTempDirectory("rjobs");
		Path robotFolder = Files.createDirectories(dir.resolve("robot"));
		// the robot is called as <basePath>\UIrobot.exe
		Files.copy(Paths.get("stubs/uipath/UIrobot.sh"), Paths.get(robotFolder + "\\UIrobot.exe"));
		TestFiles.write(dir.resolve("project/Main.xaml"), "<Activity/>");
		// Each script writes its output file by relative name. The assertions read the files from
		// r1 and r2, which only works if each script runs in its own projectlocation.
		TestFiles.write(dir.resolve("r1/first.R"), "writeLines(paste('sum', 1 + 2), 'first.txt')\n");
		TestFiles.write(dir.resolve("r2/second.R"), "writeLines('done', 'second.txt')\n");
		// robot.basePath is the folder path without a trailing separator; the executable name is
		// joined to it.
		TestFiles.write(TestFiles.BASE.resolve("rjobs-dev.properties"), "robot.basePath=" + robotFolder + "\nc365.host=localhost\n");
		params = TestFiles.params("rjobs", "rjobs-dev.properties");
	}

	private static CockpitHttpResponse<CockpitGenericData> run(String eventJson) {
		CockpitListenerEvent event = GsonCockpit.createDefault().fromJson(eventJson.replace("DIR", dir.toString()), CockpitListenerEvent.class);
		return ManagerEventProcessor.processEvent(null, event, params, "test", null, null, null, null, null);
	}

	@Test
	void rRunsEachStepsFileInItsFolder() {
		CockpitHttpResponse<CockpitGenericData> result = run("{\"perform\":\"r:execute\",\"credentials\":\"c365\",\"steps\":["
				+ "{\"projectlocation\":\"DIR/r1\",\"projectfile\":\"first.R\"},{\"projectlocation\":\"DIR/r2\",\"projectfile\":\"second.R\"}]}");
		assertTrue(result.isSuccess());
		// Gson reads the number as a Double, hence 0.0.
		assertEquals(0.0, result.getResult().getDataEntryValue("rResult"));
		assertEquals("sum 3", TestFiles.read(dir.resolve("r1/first.txt")).trim());
		assertEquals("done", TestFiles.read(dir.resolve("r2/second.txt")).trim());
	}

	@Test
	void robotRunsProjectWithInput() {
		// The step input maps name to the $who param, so the robot receives the value "Ann".
		CockpitHttpResponse<CockpitGenericData> result = run("{\"perform\":\"rpa:uipath-run\",\"credentials\":\"robot\",\"params\":{\"who\":\"Ann\"},"
				+ "\"steps\":[{\"projectlocation\":\"DIR/project\",\"projectfile\":\"Main.xaml\",\"input\":{\"name\":\"$who\"}}]}");
		assertTrue(result.isSuccess());
		// The robot's output echoes the project file path and the input values as result entries.
		assertEquals(dir + "/project/Main.xaml", result.getResult().getDataEntryValue("file"));
		assertEquals("Ann", result.getResult().getDataEntryValue("name"));

		// A project file that does not exist makes the run report failure.
		assertFalse(run("{\"perform\":\"rpa:uipath-run\",\"credentials\":\"robot\",\"steps\":[{\"projectlocation\":\"DIR\",\"projectfile\":\"none.xaml\"}]}")
				.isSuccess());
	}
}
