package com.welvoza.manager.commander.model;

/**
 * An upgrade script of a build: its order, the database it runs on and its file name, where
 * ${DBTYPE} stands for the database type (h2, postgres, ...).
 */
public class DatabaseUpgradeScriptCall {

	private final int order;
	private final DatabaseType dbType;
	private final String sqlScriptFile;

	public DatabaseUpgradeScriptCall(int order, DatabaseType dbType, String sqlScriptFile) {
		this.order = order;
		this.dbType = dbType;
		this.sqlScriptFile = sqlScriptFile;
	}

	public int getOrder() {
		return order;
	}

	public DatabaseType getDbType() {
		return dbType;
	}

	public String getSqlScriptFile() {
		return sqlScriptFile;
	}
}
