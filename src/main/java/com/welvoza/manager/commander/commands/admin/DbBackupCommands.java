/*
 * Database maintenance commands for the console tool. backupDatabase runs pg_dump as a child
 * process against a local PostgreSQL database and writes a custom-format dump into a timestamped
 * backup folder. performSchemaUpgrade finds cockpit.properties under the base path and reads JDBC
 * settings from it, falling back to built-in H2 defaults. It then opens connections to the Camunda
 * and Cockpit databases and runs the bundled SQL scripts registered for builds between the
 * installed and current versions. Apart from the base path and properties checks, failures are
 * logged or printed rather than thrown.
 */
package com.welvoza.manager.commander.commands.admin;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.model.DatabaseType;
import com.welvoza.manager.commander.model.DatabaseUpgradeScriptCall;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.promind.utils.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbBackupCommands {

	private static final Logger LOGGER = LoggerFactory.getLogger(DbBackupCommands.class);

	public static void backupDatabase() throws IOException, InterruptedException {

		// - pg_dump --host "localhost" --port "5432" --username "postgres" --no-password
		// --format custom --blobs --verbose --file "/tmp/backup" "activiti-demo-1.0.0"

		String dumpCmd = "/usr/bin/pg_dump";
		// The folder name is the current time formatted as ddMMyyyyHHmm, so runs started in
		// different minutes get separate folders, while runs within the same minute share one.
		String backupLocation = "${base.path}/${base.instanceName}/backup/" + DateUtils.getDateFormatted(DateUtils.now(), "ddMMyyyyHHmm") + "/";

		String dbName = "c365appDB";
		ProcessBuilder pb = new ProcessBuilder(dumpCmd, //
				"--host", "localhost", //
				"--port", "5432", //
				"--username", "postgres", //
				"--no-password", //
				"--format", "custom", //
				"--blobs", //
				"--verbose", //
				"--file", backupLocation + "/" + dbName + ".backup", //
				dbName//
		);

		try {
			// Creates the timestamped folder and any missing parents before pg_dump tries to write
			// its file into it.
			new File(backupLocation).mkdirs();

			Map<String, String> env = pb.environment();
			// pg_dump is started with --no-password, so the password has to reach it through the
			// PGPASSWORD variable in the child process environment.
			env.put("PGPASSWORD", "<PGPASSWORD>");

			Process p = pb.start();

			// With --verbose, pg_dump writes its progress to stderr. Draining that stream to the
			// end mirrors it to the console and keeps the child from stalling on a full pipe
			// before waitFor returns.
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				System.err.println(line);
			}
			r.close();

			p.waitFor();
			// The exit code is only printed, so a non-zero value does not raise an error.
			System.out.println(p.exitValue());

		} catch (IOException | InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Throws RuntimeException when the base path is blank, or when cockpit.properties is found
	 * neither in the base path nor in its config subfolder. Errors after that point are logged,
	 * and both connections are closed in finally.
	 */
	public void performSchemaUpgrade(ConsoleParams params) {

		if (StringUtils.isBlank(params.getBasePath())) {
			throw new RuntimeException("-b basepath not set");
		}

		String cockpitPropertiesLocation = params.getBasePath() + "/cockpit.properties";
		File propertiesFile = new File(cockpitPropertiesLocation);
		if (!propertiesFile.exists()) {
			cockpitPropertiesLocation = params.getBasePath() + "/config/cockpit.properties";
			propertiesFile = new File(cockpitPropertiesLocation);
			if (!propertiesFile.exists()) {
				throw new RuntimeException("cockpit.properties file not found at " + params.getBasePath() + "/config/cockpit.properties");
			}
		}
		Properties props = null;
		Connection camundaCon = null;
		Connection cockpitCon = null;

		try {

			// read cockpit.properties to get live jdbc data
			InputStream is = new FileInputStream(propertiesFile);
			props = new Properties();
			props.load(is);
			is.close();

			if (props != null) {

				// Defaults point at H2 databases under jdbcBase; with no jdbc base given, for
				// example, the Cockpit URL becomes jdbc:h2:~/.h2/cockpit365-system-1.0.0.
				String jdbcDriver = "org.h2.Driver";
				String jdbcType = "h2";

				String jdbcBase = params.getJdbcbase();
				if (StringUtils.isBlank(jdbcBase)) {
					jdbcBase = "jdbc:h2:~/.h2/";
				}
				String cockpitDbUrl = jdbcBase + "cockpit365-system-1.0.0";
				String cockpitDbUser = "demo-1.0.0";
				String cockpitDbPass = "<COCKPIT_DB_PASSWORD>";

				String camundaDbUrl = jdbcBase + "cockpit365-activiti-1.0.0";
				String camundaDbUser = "cockpit365-server-web-impl";
				String camundaDbPass = "<CAMUNDA_DB_PASSWORD>";

				// Properties replace the defaults only when both the type key and the driver key
				// are present. The Camunda block runs second, so its driver and type win, and that
				// one driver serves both connections.
				if (props.containsKey("jdbc.type") && props.containsKey("jdbc.driver")) {
					jdbcDriver = props.getProperty("jdbc.driver");
					jdbcType = props.getProperty("jdbc.type");
					cockpitDbUrl = props.getProperty("jdbc.url");
					cockpitDbUser = props.getProperty("jdbc.user");
					cockpitDbPass = props.getProperty("jdbc.password");
				}
				if (props.containsKey("jdbc.activiti.type") && props.containsKey("jdbc.activiti.driver")) {
					jdbcDriver = props.getProperty("jdbc.activiti.driver");
					jdbcType = props.getProperty("jdbc.activiti.type");
					camundaDbUrl = props.getProperty("jdbc.activiti.url");
					camundaDbUser = props.getProperty("jdbc.activiti.user");
					camundaDbPass = props.getProperty("jdbc.activiti.password");
				}
				// The type is substituted into script file names, so a postgresql type selects
				// scripts named with postgres.
				if (StringUtils.equalsIgnoreCase(jdbcType, "postgresql")) {
					jdbcType = "postgres";
				}

				// load driver and connect to both databases
				Class.forName(jdbcDriver);
				LOGGER.info("Connect to Camunda DB {} with user {} ({})", camundaDbUrl, camundaDbUser, jdbcDriver);
				camundaCon = DriverManager.getConnection(camundaDbUrl, camundaDbUser, camundaDbPass);

				LOGGER.info("Connect to Cockpit365 DB {} with user {} ({})", cockpitDbUrl, cockpitDbUser, jdbcDriver);
				cockpitCon = DriverManager.getConnection(cockpitDbUrl, cockpitDbUser, cockpitDbPass);

				String versionInstalled = params.getVersionInstalled();
				if (StringUtils.isBlank(versionInstalled)) {
					versionInstalled = "5.1.0";
				}
				String currentVersion = params.getCurrentVersion();
				if (StringUtils.isBlank(currentVersion)) {
					currentVersion = "5.1.99999";
				}
				// Only the segment after the last dot is compared, so the major and minor parts
				// are ignored. A version with no dot, or with a non-numeric last segment, makes
				// Integer.valueOf throw, and the exception is caught and logged below.
				int versionInstalledBuild = Integer.valueOf(StringUtils.substringAfterLast(versionInstalled, "."));
				int currentVersionBuild = Integer.valueOf(StringUtils.substringAfterLast(currentVersion, "."));

				// Maps a build version to its list of scripts. Each script names its target
				// database and a file name containing a ${DBTYPE} placeholder.
				Map<String, List<DatabaseUpgradeScriptCall>> upgradeScripts = Maps.newHashMap();
				List<DatabaseUpgradeScriptCall> sqlScripts = Lists.newArrayList();
				
				DatabaseUpgradeScriptCall sqlCall = new DatabaseUpgradeScriptCall(1, DatabaseType.CAMUNDA, "${DBTYPE}_engine_7.20_to_7.21.sql");
				sqlScripts.add(sqlCall);
				upgradeScripts.put("5.1.5600", sqlScripts);

				for (Map.Entry<String, List<DatabaseUpgradeScriptCall>> scriptCall : upgradeScripts.entrySet()) {

					int versionInMap = Integer.valueOf(StringUtils.substringAfterLast(scriptCall.getKey(), "."));

					// Both bounds are exclusive. With the defaults, installed build 0 and current
					// build 99999, the 5.1.5600 entry applies. It is skipped if either the
					// installed build or the current build is 5600.
					if (versionInMap > versionInstalledBuild && versionInMap < currentVersionBuild) {

						LOGGER.info("Apply {} upgrade scripts from build {}", scriptCall.getValue().size(), scriptCall.getKey());

						for (DatabaseUpgradeScriptCall script : scriptCall.getValue()) {
							
							String dbTypeName = script.getDbType().name().toLowerCase();
							// Scripts are looked up on the classpath by build folder and then
							// lower-case database type, e.g.
							// /dbupgrade/5.1.5600/camunda/postgres_engine_7.20_to_7.21.sql for a
							// postgres type.
							String sqlIsPath = "/dbupgrade/" + scriptCall.getKey() + "/" + dbTypeName + "/";
							String sqlIsFile = script.getSqlScriptFile().replace("${DBTYPE}", jdbcType);

							InputStream sqlIs = this.getClass().getResourceAsStream(sqlIsPath + sqlIsFile);

							if (sqlIs != null) {

								String sql = IOUtils.toString(sqlIs, Charset.forName("UTF-8"));
								sqlIs.close();

								// run sql
								LOGGER.info("   - Run {} on DB {}", sqlIsPath + sqlIsFile, dbTypeName);
								// The whole script text is sent in one execute call on the
								// connection that matches the script's database type.
								switch (script.getDbType()) {
								case CAMUNDA:
									Statement stmt = camundaCon.createStatement();
									stmt.execute(sql);
									break;
								case COCKPIT:
									Statement stmtC = cockpitCon.createStatement();
									stmtC.execute(sql);
									break;
								default:
									break;
								}
								LOGGER.info("   - DB upgrade success");

							} else {
								// A script that cannot be found is logged and skipped, and the
								// remaining scripts still run.
								LOGGER.error("Could not read {}/{}", sqlIsPath, sqlIsFile);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			LOGGER.error("Error when running SQL: {}", e);
		} finally {
			// Each connection is closed only if it was opened and is still open. An exception
			// while closing the first connection skips the second close.
			try {
				if (camundaCon != null && !camundaCon.isClosed()) {
					camundaCon.close();
				}
				if (cockpitCon != null && !cockpitCon.isClosed()) {
					cockpitCon.close();
				}
			} catch (Exception e) {
				LOGGER.error("Error when running SQL: {}", e);
			}
		}
	}

}
