/*
 * Ordered list of robot runs, kept in the order they were added.
 */
package com.welvoza.manager.commander.model.rpa;

import java.util.ArrayList;

public class RpaCommandsList extends ArrayList<RpaCommand> {

	private static final long serialVersionUID = 1L;
}
