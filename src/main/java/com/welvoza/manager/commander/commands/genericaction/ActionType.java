package com.welvoza.manager.commander.commands.genericaction;

/**
 * What a step of a generic action does.
 */
public enum ActionType {
	MESSAGESIGNAL
}
