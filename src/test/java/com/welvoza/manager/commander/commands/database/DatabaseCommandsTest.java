/*
 * Fills a dbtest table with three rows on both a PostgreSQL and a MariaDB server. It also writes a
 * credentials profile file and a query file, then sends db:execute and db:record-processed events
 * through ManagerEventProcessor.processEvent. Each test parses its event from JSON and can wrap
 * one record into the input hierarchy. All tests share the static params that createTables builds,
 * so that setup runs first. The tables are dropped and refilled once per class run, so ids start
 * again at 1.
 */
package com.welvoza.manager.commander.commands.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.TestFiles;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitAdapterDataMap;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * db:execute and db:record-processed on the PostgreSQL and MariaDB servers of this machine
 * (database testdb, user worker, as .ci/run sets them up).
 */
class DatabaseCommandsTest {

	/**
	 * Each row holds the profile prefix, the JDBC URL and the id column in that server's dialect.
	 * Code reads them by index 0, 1 and 2, so the order inside a row matters.
	 */
	private static final String[][] DATABASES = {
			{ "pg", "jdbc:postgresql://127.0.0.1:5432/testdb", "id serial primary key" },
			{ "maria", "jdbc:mariadb://127.0.0.1:3306/testdb", "id int auto_increment primary key" } };
	private static ConsoleParams params;

	@BeforeAll
	static void createTables() throws Exception {
		// For "pg" this adds the lines pg.jdbc, pg.username and pg.password. The credentials name
		// in an event picks one of these prefixes.
		StringBuilder profiles = new StringBuilder();
		for (String[] database : DATABASES) {
			profiles.append(database[0]).append(".jdbc=").append(database[1]).append('\n').append(database[0]).append(".username=worker\n")
					.append(database[0]).append(".password=secret\n");
			try (Connection connection = DriverManager.getConnection(database[1], "worker", "secret"); Statement statement = connection.createStatement()) {
				// Dropping first gives each run exactly rows a, b and c with ids 1, 2 and 3. The
				// lookups by "1" and the id <= 3 filters depend on this.
				statement.execute("drop table if exists dbtest");
				statement.execute("create table dbtest (" + database[2] + ", name varchar(20))");
				statement.execute("insert into dbtest (name) values ('a'), ('b'), ('c')");
			}
		}
		// The "wrong" profile reuses the PostgreSQL URL with a password that does not match, so
		// only the login step can fail.
		profiles.append("wrong.jdbc=").append(DATABASES[0][1]).append("\nwrong.username=worker\nwrong.password=nope\n");
		TestFiles.write(TestFiles.BASE.resolve("db-dev.properties"), profiles.toString());
		// The queryFile step finds this file under exec/db-dev. Its SKIP word is swapped by
		// queryReplace, so with SKIP set to b the query returns a and c.
		TestFiles.write(TestFiles.BASE.resolve("exec/db-dev/names.sql"), "select id, name from dbtest where name <> 'SKIP' order by id");
		params = TestFiles.params("db", "db-dev.properties");
	}

	/**
	 * A non-null record goes under key "r" in a one-entry data map that becomes the input
	 * hierarchy. A null record sends no input at all.
	 */
	private static CockpitHttpResponse<CockpitGenericData> run(String eventJson, CockpitAdapterDataEntry record) {
		CockpitListenerEvent event = GsonCockpit.createDefault().fromJson(eventJson, CockpitListenerEvent.class);
		CockpitGenericDataHierarchy input = null;
		if (record != null) {
			CockpitAdapterDataMap dataMap = new CockpitAdapterDataMap();
			dataMap.put("r", record);
			input = new CockpitGenericDataHierarchy();
			input.setDataMap(dataMap);
		}
		return ManagerEventProcessor.processEvent(null, event, params, "test", null, null, null, null, input);
	}

	@Test
	void selectQueryFileAndInsertOnBothServers() {
		for (String[] database : DATABASES) {
			String profile = "\"credentials\":\"" + database[0] + "\"";
			// maxResultSize 2 cuts the three rows to two. The rows come back keyed by the first
			// column, so key "1" holds name a.
			CockpitAdapterDataMap rows = run("{\"perform\":\"db:execute\"," + profile
					+ ",\"params\":{\"query\":\"select id, name from dbtest order by id\",\"maxResultSize\":\"2\"}}", null).getResult().getDataMap();
			assertEquals(2, rows.size(), database[0]);
			assertEquals("a", rows.get("1").get("name"));

			// The first step stores rows a and c under itemType NAMES. The second step substitutes
			// $step.NAMES.size(), which turns the filter into id <= 2, so the count is 2.
			CockpitAdapterDataMap counted = run("{\"perform\":\"db:execute\"," + profile + ",\"steps\":[{\"queryFile\":\"names.sql\",\"queryReplace\":{\"SKIP\":\"b\"},"
					+ "\"itemType\":\"NAMES\"},{\"query\":\"select count(*) as n from dbtest where id <= $step.NAMES.size()\"}]}", null).getResult().getDataMap();
			// Takes the only column of the only row. The count comes back as the text "2", not a
			// number.
			assertEquals("2", counted.values().iterator().next().values().iterator().next(), database[0]);

			// The insert step fills the name column from the $newName param. The output mapping
			// copies the generated id into newId, and the result map is keyed by that id.
			CockpitAdapterDataMap inserted = run("{\"perform\":\"db:execute\"," + profile + ",\"params\":{\"newName\":\"O'Neil\"},\"steps\":[{\"queryType\":\"insert\","
					+ "\"tableName\":\"dbtest\",\"input\":{\"name\":\"$newName\"},\"output\":{\"newId\":\"id\"}}]}", null).getResult().getDataMap();
			String newId = inserted.keySet().iterator().next();
			assertEquals(newId, inserted.get(newId).get("newId"));
			// $newName is put inside quotes in the query. Because the value holds an apostrophe,
			// the query only parses if the substitution escapes it. The row is keyed by its first
			// column, the name.
			assertEquals(newId, run("{\"perform\":\"db:execute\"," + profile + ",\"params\":{\"newName\":\"O'Neil\",\"query\":\"select name, id from dbtest where name = '$newName'\"}}",
					null).getResult().getDataMap().get("O'Neil").get("id"));
		}
	}

	@Test
	void wrongPasswordOrBadQueryGiveNoCrash() {
		// The failure message is compared word for word, so changing its text breaks this test.
		CockpitHttpResponse<CockpitGenericData> wrong = run("{\"perform\":\"db:execute\",\"credentials\":\"wrong\",\"params\":{\"query\":\"select 1\"}}", null);
		assertFalse(wrong.isSuccess());
		assertEquals("Error when connecting to DB", wrong.getMessage());
		CockpitHttpResponse<CockpitGenericData> bad = run("{\"perform\":\"db:execute\",\"credentials\":\"pg\",\"params\":{\"query\":\"select nope from nowhere\"}}", null);
		assertFalse(bad.isSuccess());
		// An insert into a table that does not exist must also report failure rather than throw.
		assertFalse(run("{\"perform\":\"db:execute\",\"credentials\":\"pg\",\"steps\":[{\"queryType\":\"insert\",\"tableName\":\"nowhere\",\"input\":{\"a\":\"1\"}}]}", null).isSuccess());
	}

	@Test
	void recordedKeysAreSkippedBySelect() {
		CockpitAdapterDataEntry processed = new CockpitAdapterDataEntry();
		processed.put("id", "1");
		// $data.id resolves against record "r", so the key stored under "dedup" is 1.
		assertTrue(run("{\"perform\":\"db:record-processed\",\"key\":\"dedup\",\"params\":{\"uk\":\"$data.id\"}}", processed).isSuccess());
		// The key name decides the file name: "dedup" becomes dedup-keys.json under exec/db-dev.
		assertTrue(TestFiles.read(TestFiles.BASE.resolve("exec/db-dev/dedup-keys.json")).contains("\"key\":\"1\""));
		// A cut-off JSON file makes reading the keys for "broken" fail. The message includes the
		// key name.
		TestFiles.write(TestFiles.BASE.resolve("exec/db-dev/broken-keys.json"), "{\"key\":");
		assertEquals("Unique key file of broken could not be read",
				run("{\"perform\":\"db:record-processed\",\"key\":\"broken\",\"params\":{\"uk\":\"$data.id\"}}", processed).getMessage());

		// With the expression K$data.id the keys are K1 to K3. None of them matches the stored 1,
		// so all three rows come back, keyed by those values.
		CockpitAdapterDataMap rows = run("{\"perform\":\"db:execute\",\"credentials\":\"pg\",\"key\":\"dedup\",\"params\":{\"query\":\"select id, name from dbtest "
				+ "where id <= 3 order by id\",\"uniqueValueExpr\":\"K$data.id\"}}", null).getResult().getDataMap();
		assertNotNull(rows.get("K1"));
		// With plain $data.id, key 1 is already recorded and is dropped, leaving 2 and 3 in query
		// order. This only works because the record step above ran first.
		CockpitAdapterDataMap unseen = run("{\"perform\":\"db:execute\",\"credentials\":\"pg\",\"key\":\"dedup\",\"params\":{\"query\":\"select id, name from dbtest "
				+ "where id <= 3 order by id\",\"uniqueValueExpr\":\"$data.id\"}}", null).getResult().getDataMap();
		assertEquals("[2, 3]", unseen.keySet().toString());
	}
}
