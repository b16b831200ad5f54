/*
 * Reads a whole CSV stream into memory on open; getRows then returns that same list for both the
 * config and the data pass, whatever sheet the entry names.
 */
package com.welvoza.manager.commander.commands.csv.reader;

import com.welvoza.manager.commander.commands.base.TableDataReader;
import com.welvoza.manager.commander.model.excelcommands.ExcelCommandEntry;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Reads a CSV file (UTF-8, comma separated); the file is its only sheet.
 */
public class CsvReader extends TableDataReader {

	private static final long serialVersionUID = 1L;

	private final List<List<String>> rows = new ArrayList<>();

	@Override
	public void open(InputStream is, String file) throws Exception {
		InputStream in = is != null ? is : new FileInputStream(file);
		rows.clear();
		// BOMInputStream drops a leading byte order mark so the first header text does not start
		// with it; closing the reader also closes the stream handed in.
		try (Reader reader = new InputStreamReader(BOMInputStream.builder().setInputStream(in).get(), StandardCharsets.UTF_8)) {
			// CSVFormat.DEFAULT treats the header like any other row, and the entry's header row
			// index picks it out.
			for (CSVRecord record : CSVFormat.DEFAULT.parse(reader)) {
				rows.add(record.toList());
			}
		}
	}

	@Override
	protected List<List<String>> getRows(ExcelCommandEntry entry, boolean config) {
		return rows;
	}
}
