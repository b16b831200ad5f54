/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.gson.model;

import java.util.LinkedHashMap;

public class GenericIncomingData extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
