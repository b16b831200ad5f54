/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.utils.model.commands;

import java.util.ArrayList;

public class CommandsList extends ArrayList<CommandEntry> {

	private static final long serialVersionUID = 1L;
}
