/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.manager;

import java.io.Serializable;
import java.util.Map;

public class CockpitManagerAdapter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> params;

	public Map<String, Object> getParams() {
		return params;
	}
}
