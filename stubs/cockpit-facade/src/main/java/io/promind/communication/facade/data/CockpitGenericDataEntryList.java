/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade.data;

import java.util.ArrayList;

public class CockpitGenericDataEntryList extends ArrayList<CockpitGenericDataEntry> {

	private static final long serialVersionUID = 1L;
}
