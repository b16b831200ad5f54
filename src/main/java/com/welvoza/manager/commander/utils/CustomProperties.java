package com.welvoza.manager.commander.utils;

import io.promind.adapter.facade.gson.GsonCockpit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings given as one JSON object, for example a profile property or a "customParams" param.
 */
public class CustomProperties extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/** The JSON object in the property, its values as text; empty when it is not set or no JSON object. */
	public static Map<String, String> getCustomPropertyMap(Map<String, String> properties, String key) {
		Map<String, String> values = new LinkedHashMap<>();
		String json = properties == null ? null : properties.get(key);
		if (StringUtils.isNotBlank(json)) {
			try {
				CustomProperties custom = GsonCockpit.createDefault().fromJson(json, CustomProperties.class);
				custom.forEach((name, value) -> values.put(name, value == null ? null : value.toString()));
			} catch (Exception e) {
				// not a JSON object: no custom properties
			}
		}
		return values;
	}
}
