/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.manager;

import java.io.Serializable;
import java.util.Map;

/** A watched folder ("type": "folder") and its events by name, e.g. "onCreate". */
public class CockpitManagerFolderListener implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String type;
	private String location;
	private Map<String, CockpitListenerEvent> events;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public String getLocation() {
		return location;
	}

	public Map<String, CockpitListenerEvent> getEvents() {
		return events;
	}
}
