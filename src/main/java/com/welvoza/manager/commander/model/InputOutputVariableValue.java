package com.welvoza.manager.commander.model;

/**
 * A step variable: its value (often a template) and the fallback when the value is empty.
 */
public class InputOutputVariableValue {

	private String value;
	private String fallback;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getFallback() {
		return fallback;
	}

	public void setFallback(String fallback) {
		this.fallback = fallback;
	}
}
