/*
 * Extends the shared step settings of DataStoreCommandEntry with where a sheet or CSV step reads:
 * the file, the worksheet settings, and the positions of the key column, header row, first data
 * row and first column.
 */
package com.welvoza.manager.commander.model.excelcommands;

import com.welvoza.manager.commander.model.DataStoreCommandEntry;

/**
 * A step that reads a sheet (or CSV file): where the record key, the header and the data are.
 */
public class ExcelCommandEntry extends DataStoreCommandEntry {

	private String file;
	private String worksheetName;
	private String worksheetNameConfig;
	/**
	 * These positions are primitive ints, unlike the boxed fields of the base class, so a position
	 * that is never set is 0 and cannot be told apart from an explicit 0.
	 */
	private int idCol;
	private int headerRow;
	private int firstDataRow;
	private int firstCol;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getWorksheetName() {
		return worksheetName;
	}

	public void setWorksheetName(String worksheetName) {
		this.worksheetName = worksheetName;
	}

	public String getWorksheetNameConfig() {
		return worksheetNameConfig;
	}

	public void setWorksheetNameConfig(String worksheetNameConfig) {
		this.worksheetNameConfig = worksheetNameConfig;
	}

	public int getIdCol() {
		return idCol;
	}

	public void setIdCol(int idCol) {
		this.idCol = idCol;
	}

	public int getHeaderRow() {
		return headerRow;
	}

	public void setHeaderRow(int headerRow) {
		this.headerRow = headerRow;
	}

	public int getFirstDataRow() {
		return firstDataRow;
	}

	public void setFirstDataRow(int firstDataRow) {
		this.firstDataRow = firstDataRow;
	}

	public int getFirstCol() {
		return firstCol;
	}

	public void setFirstCol(int firstCol) {
		this.firstCol = firstCol;
	}
}
