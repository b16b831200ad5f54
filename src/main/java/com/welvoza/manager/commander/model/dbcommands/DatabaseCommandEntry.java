/*
 * Adds database settings to the shared step fields of DataStoreCommandEntry, so one entry carries
 * both the common query, item type and variables and the query type, query file, replacements,
 * target table and result limit.
 */
package com.welvoza.manager.commander.model.dbcommands;

import com.welvoza.manager.commander.model.DataStoreCommandEntry;

import java.util.Map;

/**
 * A step of a database command: a select (or external) query, or an insert into a table.
 */
public class DatabaseCommandEntry extends DataStoreCommandEntry {

	private String queryType;
	private String queryFile;
	private Map<String, String> queryReplace;
	private String tableName;
	/**
	 * A boxed Integer, so it stays null when no limit is set rather than defaulting to 0.
	 */
	private Integer maxResultSize;

	public String getQueryType() {
		return queryType;
	}

	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}

	public String getQueryFile() {
		return queryFile;
	}

	public void setQueryFile(String queryFile) {
		this.queryFile = queryFile;
	}

	public Map<String, String> getQueryReplace() {
		return queryReplace;
	}

	public void setQueryReplace(Map<String, String> queryReplace) {
		this.queryReplace = queryReplace;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Integer getMaxResultSize() {
		return maxResultSize;
	}

	public void setMaxResultSize(Integer maxResultSize) {
		this.maxResultSize = maxResultSize;
	}
}
