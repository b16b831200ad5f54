/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.dataexchange;

import io.promind.communication.facade.data.CockpitGenericDataEntry;

import java.util.List;

public class CockpitRemoteCommand {

	private String id;
	private List<CockpitGenericDataEntry> params;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<CockpitGenericDataEntry> getParams() {
		return params;
	}

	public void setParams(List<CockpitGenericDataEntry> params) {
		this.params = params;
	}
}
