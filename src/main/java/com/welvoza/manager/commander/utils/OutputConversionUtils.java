package com.welvoza.manager.commander.utils;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.model.OutputConversion;
import com.google.common.collect.Maps;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataEntry;

import java.util.Map;

/**
 * Converts the entries of a result by an event's "convertParams".
 */
public class OutputConversionUtils {

	/** The conversion of the event's convertParams (a map or its JSON text); null when there is none. */
	public static OutputConversion getOutputConversion(Object convertParams, CockpitListenerEvent event, ConsoleParams params) {
		if (convertParams == null) {
			return null;
		}
		String json = convertParams instanceof String ? (String) convertParams : GsonCockpit.createDefault().toJson(convertParams);
		OutputConversion conversion = GsonCockpit.createDefault().fromJson(json, OutputConversion.class);
		return conversion == null || conversion.isEmpty() ? null : conversion;
	}

	/** Replaces the value of each entry the conversion names by its evaluated template. */
	public static CockpitGenericData convertParams(CockpitGenericData data, OutputConversion conversion) {
		Map<String, Object> values = Maps.newHashMap();
		for (CockpitGenericDataEntry entry : data.getData()) {
			values.put(entry.getKey(), entry.getValue());
		}
		for (CockpitGenericDataEntry entry : data.getData()) {
			if (conversion.containsKey(entry.getKey())) {
				Map<String, Object> context = Maps.newHashMap(values);
				context.put("value", entry.getValue());
				entry.setValue(VelocityTools.evaluate(conversion.get(entry.getKey()), null, context));
			}
		}
		return data;
	}
}
