/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade.data;

import java.io.Serializable;

public class CockpitGenericDataEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private Object value;

	public CockpitGenericDataEntry() {
	}

	public CockpitGenericDataEntry(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
