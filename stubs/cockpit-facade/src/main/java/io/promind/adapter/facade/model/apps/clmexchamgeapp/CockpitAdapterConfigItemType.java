/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.apps.clmexchamgeapp;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldtype.BASECustomFieldType;

import java.util.LinkedHashMap;
import java.util.Map;

/** A type of record an adapter delivers: its key, name and fields (field key to type and name). */
public class CockpitAdapterConfigItemType {

	private final String key;
	private final String name;
	private final Map<String, Map<String, String>> fields = new LinkedHashMap<>();

	public CockpitAdapterConfigItemType(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public void addField(BASECustomFieldType type, String fieldKey, String fieldName) {
		Map<String, String> field = new LinkedHashMap<>();
		field.put("type", type.name());
		field.put("name", fieldName);
		fields.put(fieldKey, field);
	}

	public String getKey() {
		return key;
	}

	public Map<String, Map<String, String>> getFields() {
		return fields;
	}
}
