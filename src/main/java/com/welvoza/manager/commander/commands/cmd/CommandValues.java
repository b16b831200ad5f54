package com.welvoza.manager.commander.commands.cmd;

/**
 * Params a folder watcher gives each file's event.
 */
public enum CommandValues {
	FILELOCATION, FILELOCATIONABS, FILELOCATIONREL, FILENAME, EVENTKEY
}
