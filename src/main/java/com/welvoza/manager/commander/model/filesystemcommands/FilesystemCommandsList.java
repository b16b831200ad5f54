/*
 * Ordered list of ReplaceInTextFileEntry rules, kept in the order they were added.
 */
package com.welvoza.manager.commander.model.filesystemcommands;

import java.util.ArrayList;

public class FilesystemCommandsList extends ArrayList<ReplaceInTextFileEntry> {

	private static final long serialVersionUID = 1L;
}
