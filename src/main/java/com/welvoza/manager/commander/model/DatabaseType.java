package com.welvoza.manager.commander.model;

/**
 * The databases an upgrade script runs on: the process engine's or the Cockpit server's own.
 */
public enum DatabaseType {
	CAMUNDA, COCKPIT
}
