/*
 * Ordered list of database steps; as an ArrayList it keeps insertion order and allows duplicates.
 */
package com.welvoza.manager.commander.model.dbcommands;

import java.util.ArrayList;

public class DatabaseCommandsList extends ArrayList<DatabaseCommandEntry> {

	private static final long serialVersionUID = 1L;
}
