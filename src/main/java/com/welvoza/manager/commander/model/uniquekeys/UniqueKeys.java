package com.welvoza.manager.commander.model.uniquekeys;

import java.util.ArrayList;

/**
 * The unique keys an event has processed, as kept in its keys file.
 */
public class UniqueKeys extends ArrayList<UniqueKeyEntry> {

	private static final long serialVersionUID = 1L;

	public boolean checkIfUniqueKeyWasProcessed(String key) {
		return stream().anyMatch(entry -> entry != null && key != null && key.equals(entry.getKey()));
	}
}
