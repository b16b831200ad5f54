/*
 * Checks how PropertiesHandler reads one profile out of a properties file and how
 * ManagerConfigUtils.resolveCommand picks a script path from a list of repos. Each test first
 * writes its input files under TestFiles.BASE or into temp directories.
 */
package com.welvoza.manager.commander.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.TestFiles;

import io.promind.communication.http.exception.ConfigException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Reading profiles from the properties file, and finding command scripts in the repos.
 */
class ConfigFilesTest {

	@Test
	void profileEntriesWithoutPrefix() throws Exception {
		TestFiles.write(TestFiles.BASE.resolve("cfg-dev.properties"), "c365.host=h1\nc365.port=80\ndb.host=h2\n");
		ConsoleParams params = TestFiles.params("cfg", "cfg-dev.properties");

		// The one-argument form gives the c365 profile: the "c365." prefix is stripped and db.host
		// is left out.
		assertEquals(Map.of("host", "h1", "port", "80"), PropertiesHandler.getPropertiesForProfile(params));
		assertEquals(Map.of("host", "h2"), PropertiesHandler.getPropertiesForProfile(params, "db", Map.of()));
		// A non-empty map given for the profile is returned as is, with no host entry from the
		// file.
		assertEquals(Map.of("x", "y"), PropertiesHandler.getPropertiesForProfile(params, "db", Map.of("x", "y")));
		assertThrows(ConfigException.class, () -> PropertiesHandler.getPropertiesForProfile(params, "missing"));
		// A properties file that does not exist also gives ConfigException.
		assertThrows(ConfigException.class, () -> PropertiesHandler.getPropertiesForProfile(TestFiles.params("cfg", "none-dev.properties"), "c365"));
	}

	@Test
	void resolveCommandTakesFirstRepoHoldingIt() throws Exception {
		Path first = Files.createTempDirectory("repo1");
		Path second = Files.createTempDirectory("repo2");
		TestFiles.write(second.resolve("job.sh"), "echo");
		TestFiles.write(TestFiles.BASE.resolve("scripts/job.sh"), "echo");

		// The first repo lacks job.sh, so the path in the second repo is returned.
		assertEquals(second.resolve("job.sh").toString(), ManagerConfigUtils.resolveCommand(List.of(first.toString(), second.toString()), "job.sh"));
		// A relative repo name is resolved against TestFiles.BASE.
		assertEquals(TestFiles.BASE.resolve("scripts/job.sh").toString(), ManagerConfigUtils.resolveCommand(List.of("scripts"), "job.sh"));
		// A name found in no repo is returned unchanged.
		assertEquals("other.sh", ManagerConfigUtils.resolveCommand(List.of(first.toString()), "other.sh"));
	}
}
