/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade.data;

public class CockpitGenericDataHierarchy extends CockpitGenericData {

	private static final long serialVersionUID = 1L;

	/** The value of the data list; else the field of the first record of the data map that holds the key (the values given to the starting command). */
	@Override
	public Object getDataEntryValue(String key) {
		Object value = super.getDataEntryValue(key);
		if (value == null && getDataMap() != null) {
			for (CockpitAdapterDataEntry record : getDataMap().values()) {
				if (record != null && record.containsKey(key)) {
					return record.get(key);
				}
			}
		}
		return value;
	}
}
