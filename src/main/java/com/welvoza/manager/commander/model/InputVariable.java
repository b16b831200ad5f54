package com.welvoza.manager.commander.model;

import java.util.LinkedHashMap;

/**
 * The input or output variables of a step by name.
 */
public class InputVariable extends LinkedHashMap<String, InputOutputVariableValue> {

	private static final long serialVersionUID = 1L;
}
