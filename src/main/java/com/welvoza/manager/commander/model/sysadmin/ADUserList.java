/*
 * List of ADUser objects, so Gson can parse a JSON array of users into one typed list.
 */
package com.welvoza.manager.commander.model.sysadmin;

import java.util.ArrayList;

public class ADUserList extends ArrayList<ADUser> {

	private static final long serialVersionUID = 1L;
}
