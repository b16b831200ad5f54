/*
 * Plain holder of one robot run; unlike DataStoreCommandEntry it has no query or item type, only
 * the project location and file plus two InputVariable maps.
 */
package com.welvoza.manager.commander.model.rpa;

import com.welvoza.manager.commander.model.InputVariable;

/**
 * A robot run: the project (folder and file) and its input and output variables.
 */
public class RpaCommand {

	private String projectlocation;
	private String projectfile;
	/**
	 * Both maps are LinkedHashMaps keyed by variable name, so variables keep insertion order; each
	 * value carries a value and its fallback.
	 */
	private InputVariable input;
	private InputVariable output;

	public String getProjectlocation() {
		return projectlocation;
	}

	public void setProjectlocation(String projectlocation) {
		this.projectlocation = projectlocation;
	}

	public String getProjectfile() {
		return projectfile;
	}

	public void setProjectfile(String projectfile) {
		this.projectfile = projectfile;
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
}
