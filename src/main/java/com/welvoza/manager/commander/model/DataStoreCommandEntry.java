/*
 * Holds the settings shared by database and sheet steps; DatabaseCommandEntry and
 * ExcelCommandEntry extend it with where their records come from, and a step's variables sit in
 * two InputVariable maps.
 */
package com.welvoza.manager.commander.model;

/**
 * One step of a data command: what it reads (query), the item type of its records, and its variables.
 */
public class DataStoreCommandEntry {

	private String query;
	private String itemType;
	private String itemTypeName;
	private String title;
	private String skipIf;
	private String uniqueValueExpr;
	/**
	 * InputVariable is a LinkedHashMap keyed by variable name, so input and output variables keep
	 * the order in which they were added.
	 */
	private InputVariable input;
	private InputVariable output;
	/**
	 * Boxed Booleans stay null when never set, so isDebug and isUpdateConfig may return null, and
	 * unboxing that directly in a condition throws a NullPointerException.
	 */
	private Boolean debug;
	private Boolean updateConfig;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getItemTypeName() {
		return itemTypeName;
	}

	public void setItemTypeName(String itemTypeName) {
		this.itemTypeName = itemTypeName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSkipIf() {
		return skipIf;
	}

	public void setSkipIf(String skipIf) {
		this.skipIf = skipIf;
	}

	public String getUniqueValueExpr() {
		return uniqueValueExpr;
	}

	public void setUniqueValueExpr(String uniqueValueExpr) {
		this.uniqueValueExpr = uniqueValueExpr;
	}

	public InputVariable getInput() {
		return input;
	}

	public void setInput(InputVariable input) {
		this.input = input;
	}

	public InputVariable getOutput() {
		return output;
	}

	public void setOutput(InputVariable output) {
		this.output = output;
	}

	public Boolean isDebug() {
		return debug;
	}

	public void setDebug(Boolean debug) {
		this.debug = debug;
	}

	public Boolean isUpdateConfig() {
		return updateConfig;
	}

	public void setUpdateConfig(Boolean updateConfig) {
		this.updateConfig = updateConfig;
	}
}
