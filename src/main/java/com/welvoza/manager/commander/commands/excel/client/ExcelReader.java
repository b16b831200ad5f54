/*
 * Loads a workbook on open and, on each call to getRows, converts one sheet into rows of display
 * texts for TableDataReader.
 */
package com.welvoza.manager.commander.commands.excel.client;

import com.welvoza.manager.commander.commands.base.TableDataReader;
import com.welvoza.manager.commander.model.excelcommands.ExcelCommandEntry;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the sheets of an Excel file (xlsx or xls); cells are read as they are shown, formulas by
 * their value.
 */
public class ExcelReader extends TableDataReader {

	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized, so after deserialization it is null until open runs again.
	 */
	private transient Workbook readWorkbook;

	@Override
	public void open(InputStream is, String file) throws Exception {
		// The stream is closed once the workbook is built, also when the caller passed it in.
		try (InputStream in = is != null ? is : new FileInputStream(file)) {
			readWorkbook = WorkbookFactory.create(in);
		}
	}

	/** The entry's worksheet (or config worksheet), by name; the first sheet when none is named. */
	@Override
	protected List<List<String>> getRows(ExcelCommandEntry entry, boolean config) {
		List<List<String>> rows = new ArrayList<>();
		String sheetName = config && StringUtils.isNotBlank(entry.getWorksheetNameConfig()) ? entry.getWorksheetNameConfig() : entry.getWorksheetName();
		// A named sheet that does not exist gives null, and so no rows.
		Sheet sheet = StringUtils.isNotBlank(sheetName) ? readWorkbook.getSheet(sheetName) : readWorkbook.getSheetAt(0);
		if (sheet == null) {
			return rows;
		}
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = readWorkbook.getCreationHelper().createFormulaEvaluator();
		// Missing rows become empty lists so that list indexes match sheet row numbers; header row
		// 0, for example, is the sheet's first row.
		for (int rowNum = 0; rowNum <= sheet.getLastRowNum(); rowNum++) {
			List<String> cells = new ArrayList<>();
			Row row = sheet.getRow(rowNum);
			// getLastCellNum is one past the last cell index, so this reads every cell up to it;
			// absent cells become null.
			for (int col = 0; row != null && col < row.getLastCellNum(); col++) {
				Cell cell = row.getCell(col);
				// The evaluator makes formula cells show their computed value, formatted like the
				// cell.
				cells.add(cell == null ? null : formatter.formatCellValue(cell, evaluator));
			}
			rows.add(cells);
		}
		return rows;
	}
}
