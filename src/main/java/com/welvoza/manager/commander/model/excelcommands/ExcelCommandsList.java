/*
 * Ordered list of sheet steps; as an ArrayList it keeps insertion order and allows duplicates.
 */
package com.welvoza.manager.commander.model.excelcommands;

import java.util.ArrayList;

public class ExcelCommandsList extends ArrayList<ExcelCommandEntry> {

	private static final long serialVersionUID = 1L;
}
