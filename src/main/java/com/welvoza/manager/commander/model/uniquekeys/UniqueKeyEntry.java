package com.welvoza.manager.commander.model.uniquekeys;

import java.util.Date;

/**
 * A processed unique key and when it was recorded.
 */
public class UniqueKeyEntry {

	private String key;
	private Date added;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Date getAdded() {
		return added;
	}

	public void setAdded(Date added) {
		this.added = added;
	}
}
