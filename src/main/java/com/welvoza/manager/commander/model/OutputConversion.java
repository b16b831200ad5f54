package com.welvoza.manager.commander.model;

import java.util.LinkedHashMap;

/**
 * How entries are converted before they are sent: entry key to the Velocity template of its new
 * value (the template sees all entries and the old value as "value").
 */
public class OutputConversion extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
