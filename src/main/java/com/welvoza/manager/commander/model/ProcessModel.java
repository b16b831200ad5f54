package com.welvoza.manager.commander.model;

/**
 * A process as the Cockpit process list returns it.
 */
public class ProcessModel {

	private String id;
	private String name;
	private String description;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
