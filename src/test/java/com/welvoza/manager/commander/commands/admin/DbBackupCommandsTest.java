/*
 * Checks which builds make DbBackupCommands.performSchemaUpgrade run the engine script that logs
 * 7.21.0 in ACT_GE_SCHEMA_LOG. upgrade creates a separate H2 in-memory database for each name,
 * holding the three tables the script touches. It points both the jdbc and the jdbc.activiti keys
 * of a new cockpit.properties at that database, then runs the upgrade with the given installed and
 * current versions. Finally it returns the highest logged version, or "none".
 */
package com.welvoza.manager.commander.commands.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.TestFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * dbupgrade on H2 databases: the 7.20 to 7.21 script of build 5600 runs only between the builds.
 */
class DbBackupCommandsTest {

	private static String upgrade(String name, String installed, String current) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
		// upgrade's own connection sees these tables. A distinct name per case keeps the logs
		// apart.
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		try (Connection connection = DriverManager.getConnection(url, "sa", ""); Statement statement = connection.createStatement()) {
			// the engine tables the upgrade script changes, as a 7.20 schema has them
			statement.execute("create table ACT_GE_SCHEMA_LOG (ID_ varchar(64), TIMESTAMP_ timestamp, VERSION_ varchar(255))");
			statement.execute("create table ACT_RU_EXT_TASK (ID_ varchar(64))");
			statement.execute("create table ACT_RU_JOB (ID_ varchar(64))");
			Path base = Files.createTempDirectory("cockpit");
			TestFiles.write(base.resolve("config/cockpit.properties"), "jdbc.type=h2\njdbc.driver=org.h2.Driver\njdbc.url=" + url + "\njdbc.user=sa\n"
					+ "jdbc.password=\njdbc.activiti.type=h2\njdbc.activiti.driver=org.h2.Driver\njdbc.activiti.url=" + url
					+ "\njdbc.activiti.user=sa\njdbc.activiti.password=\n");
			ConsoleParams params = new ConsoleParams();
			params.setBasePath(base.toString());
			params.setVersionInstalled(installed);
			params.setCurrentVersion(current);
			new DbBackupCommands().performSchemaUpgrade(params);
			// coalesce turns an empty log, where max is null, into "none".
			ResultSet versions = statement.executeQuery("select coalesce(max(VERSION_), 'none') from ACT_GE_SCHEMA_LOG");
			versions.next();
			return versions.getString(1);
		}
	}

	@Test
	void upgradeRunsBetweenInstalledAndCurrentBuild() throws Exception {
		// 5500 to 5700 spans 5600 and runs the script, and so do both versions left null. An
		// installed or current build equal to 5600 does not run it.
		assertEquals("7.21.0", upgrade("between", "5.1.5500", "5.1.5700"));
		assertEquals("7.21.0", upgrade("defaults", null, null));
		assertEquals("none", upgrade("installed", "5.1.5600", "5.1.5700"));
		assertEquals("none", upgrade("current", "5.1.5500", "5.1.5600"));
	}
}
