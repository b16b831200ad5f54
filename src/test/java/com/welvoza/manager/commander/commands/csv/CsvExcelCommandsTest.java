/*
 * Covers csv:read, csv:config, excel:write and excel:read through
 * ManagerEventProcessor.processEvent for the worker named data. setUp writes two CSV files into a
 * temp folder. run swaps DIR in the event JSON for that folder and can pass a records map as
 * input. The tests check the data maps that come back, the config posted to Standin, and .xlsx
 * files opened again with POI.
 */
package com.welvoza.manager.commander.commands.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.Standin;
import com.welvoza.manager.commander.TestFiles;
import com.welvoza.manager.commander.utils.ClientUtils;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataMap;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * csv:read, csv:config, excel:write and excel:read through the event processor.
 */
class CsvExcelCommandsTest {

	private static ConsoleParams params;
	private static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		params = Standin.params("data");
		dir = Files.createTempDirectory("data");
		// With amounts 5, 50 and 7, the query in csvReadFiltersByQueryAndSkipIf keeps rows 2 and
		// 3.
		TestFiles.write(dir.resolve("in.csv"), "id,name,amount\n1,a,5\n2,b,50\n3,c,7\n");
		// A title line comes before the header, and the first column is empty, so the row and
		// column offsets have to be set.
		TestFiles.write(dir.resolve("offset.csv"), "title line\n,key,label\n,k1,one\n,k2,two\n");
	}

	private static CockpitHttpResponse<CockpitGenericData> run(String eventJson, CockpitAdapterDataMap records) {
		CockpitListenerEvent event = GsonCockpit.createDefault().fromJson(eventJson.replace("DIR", dir.toString()), CockpitListenerEvent.class);
		CockpitGenericDataHierarchy input = null;
		if (records != null) {
			input = new CockpitGenericDataHierarchy();
			input.setDataMap(records);
		}
		return ManagerEventProcessor.processEvent(null, event, params, "test", null, null, ClientUtils.getClient(params, null, null), null, input);
	}

	@Test
	void csvReadFiltersByQueryAndSkipIf() {
		// The query drops row 1 (amount 5), and skipIf drops row 3 (name c), leaving only key 2.
		CockpitAdapterDataMap rows = run("{\"perform\":\"csv:read\",\"credentials\":\"c365\",\"params\":{\"FILELOCATION\":\"DIR\",\"FILENAME\":\"in.csv\","
				+ "\"itemType\":\"ROW\",\"query\":\"#if($data.amount > 6)true#{else}false#end\",\"skipIf\":\"#if($record.name == 'c')true#end\"}}", null)
				.getResult().getDataMap();
		assertEquals("[2]", rows.keySet().toString());
		assertEquals("50", rows.get("2").get("amount"));
	}

	@Test
	void csvReadHonoursHeaderAndFirstRowOffsets() {
		// Row and column indexes start at 0. Row 1 is ",key,label", data starts on row 2, and
		// column 1 supplies both the first field and the id, giving keys k1 and k2.
		CockpitAdapterDataMap rows = run("{\"perform\":\"csv:read\",\"credentials\":\"c365\",\"params\":{\"filename\":\"DIR/offset.csv\","
				+ "\"headerRow\":1,\"firstDataRow\":2,\"firstCol\":1,\"idCol\":1}}", null).getResult().getDataMap();
		assertEquals("[k1, k2]", rows.keySet().toString());
		assertEquals("{key=k2, label=two}", rows.get("k2").toString());
		// A file that does not exist makes the read fail.
		assertFalse(run("{\"perform\":\"csv:read\",\"credentials\":\"c365\",\"params\":{\"filename\":\"DIR/missing.csv\"}}", null).isSuccess());
	}

	@Test
	void csvConfigPostsHeaderFields() {
		assertTrue(run("{\"perform\":\"csv:config\",\"credentials\":\"c365\",\"params\":{\"filename\":\"DIR/in.csv\",\"itemType\":\"ROW\",\"itemTypeName\":\"Row\","
				+ "\"adapterKey\":\"a1\",\"contextKey\":\"c1\"}}", null).isSuccess());
		// The header fields are expected as a ROW item type with STRING fields, posted with
		// updateContext=true on the path built from adapterKey and contextKey.
		String config = Standin.received("dataqueue/adapter/a1/c1/config");
		assertTrue(config.contains("updateContext=true"));
		assertTrue(config.replace("\\\"", "\"").contains("\"key\":\"ROW\",\"name\":\"Row\",\"fields\":{\"id\":{\"type\":\"STRING\",\"name\":\"id\"}"), config);
	}

	@Test
	void excelWriteThenReadAndCopy() throws Exception {
		CockpitAdapterDataMap records = new CockpitAdapterDataMap();
		records.addDataEntry("1", "id", "1");
		records.addDataEntry("1", "name", "Ann");
		records.addDataEntry("2", "id", "2");
		records.addDataEntry("2", "name", "Bob");
		// FILENAME gets .xlsx added. The file stays in DIR and a copy is expected in copies, since
		// excel:read below opens DIR/report.xlsx.
		CockpitHttpResponse<CockpitGenericData> written = run("{\"perform\":\"excel:write\",\"credentials\":\"c365\",\"params\":{\"FILELOCATION\":\"DIR\","
				+ "\"FILENAME\":\"report\",\"moveToFolder\":\"DIR/copies\"}}", records);
		assertTrue(written.getMessage().endsWith("report.xlsx"), written.getMessage());
		assertTrue(Files.exists(dir.resolve("copies/report.xlsx")));

		// Records are written to the Data sheet, and reading it back gives the same map keyed by
		// id.
		CockpitAdapterDataMap rows = run("{\"perform\":\"excel:read\",\"credentials\":\"c365\",\"params\":{\"filename\":\"DIR/report.xlsx\",\"worksheet\":\"Data\"}}",
				null).getResult().getDataMap();
		assertEquals("{1={id=1, name=Ann}, 2={id=2, name=Bob}}", rows.toString());

		CockpitAdapterDataMap typed = new CockpitAdapterDataMap();
		// A BigDecimal becomes a numeric cell, and a Date gets the dd.mm.yyyy format. Row 1 is
		// read because the header occupies row 0.
		typed.addDataEntry("1", "amount", new BigDecimal("1234567.891"));
		typed.addDataEntry("1", "due", new Date(0));
		run("{\"perform\":\"excel:write\",\"credentials\":\"c365\",\"params\":{\"FILELOCATION\":\"DIR\",\"FILENAME\":\"typed\"}}", typed);
		try (XSSFWorkbook book = new XSSFWorkbook(dir.resolve("typed.xlsx").toFile())) {
			Row row = book.getSheet("Data").getRow(1);
			assertEquals(1234567.891, row.getCell(0).getNumericCellValue());
			assertEquals("dd.mm.yyyy", row.getCell(1).getCellStyle().getDataFormatString());
		}
	}
}
