/*
 * Converts JSON request bodies into plain maps of field name to value for the servlets. Two input
 * shapes are accepted: the generic data wrapper, an object with a data list of key/value entries
 * that is flattened into a map, or a plain JSON object whose fields become the map directly. In
 * the plain form, a nullvalues list names fields to set to null, and that marker key is then
 * removed. processBodySingle handles one object and processBodyList an array of them.
 */
package com.welvoza.manager.commander.webserver;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataEntry;
import io.promind.communication.facade.data.CockpitGenericDataList;
import io.promind.utils.JsonUtils;
import io.promind.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletBodyUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServletBodyUtils.class);
	
	/**
	 * Returns null when Gson yields null for a plain body, which ManagerServlet treats as a body
	 * it could not convert. Malformed JSON makes JsonParser.parseString throw before either branch
	 * is chosen.
	 */
	public static Map<String, Object> processBodySingle(String requestBody) {
        Gson gson = GsonCockpit.createDefault();

        Map<String, Object> variables = null;

        // Try to convert the body to a map
        if (isGenericData(JsonParser.parseString(requestBody))) {
            variables = Maps.newHashMap();

            CockpitGenericData genericData = gson.fromJson(requestBody, CockpitGenericData.class);
            for (CockpitGenericDataEntry dataEntry : genericData.getData()) {

                boolean processedAsMap = false;

                if (dataEntry.getValue() != null) {
                    String valueString = dataEntry.getValue().toString();

                    try {
                        // Entry values whose text looks like a JSON list are parsed with Gson into
                        // an object, so a value such as [1,2] reaches the caller parsed rather
                        // than as text. If parsing throws, a warning is logged and the raw value
                        // is kept.
                        if (JsonUtils.isList(valueString)) {

                            Object subVariablesList = gson.fromJson(StringUtils.trim(valueString), Object.class);

                            if (subVariablesList != null) {
                                variables.put(dataEntry.getKey(), subVariablesList);
                                processedAsMap = true;
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Error when converting sub variables to object \n{}", valueString, e);
                    }
                }

                // Null values, non-list values and failed parses all keep the entry's original
                // value; a repeated key overwrites the earlier one.
                if (!processedAsMap) {
                    variables.put(dataEntry.getKey(), dataEntry.getValue());
                }

            }
        } else {
            Type typeOfHashMap = new TypeToken<Map<String, Object>>() {
            }.getType();

            variables = gson.fromJson(requestBody, typeOfHashMap);

            // Example: {"a":"x","nullvalues":["b","a"]} becomes {a=null, b=null}, because listed
            // names are put with null even when they overwrite present fields, and the marker is
            // then dropped. A nullvalues entry that is not a list is simply removed.
            if (variables != null && variables.containsKey("nullvalues")) {
                Object nullValueEntries = variables.get("nullvalues");

                if (nullValueEntries != null) {
                    try {
                        if (nullValueEntries instanceof List) {
                            List<String> nullValueFields = (List<String>) nullValueEntries;
                            for (String nullValueField : nullValueFields) {
                                variables.put(nullValueField, null);
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("Could not convert nullValues {}", nullValueEntries, e);
                    }
                }

                // Remove the marker entry
                variables.remove("nullvalues");
            }

        }

        return variables;
    }

    /**
     * Never returns null, since a null parse result becomes an empty list. The wrapper form is
     * chosen only when the array's first element is generic data, and its entry values are copied
     * as they are, without the list parsing that processBodySingle does.
     */
    public static List<Map<String, Object>> processBodyList(String requestBody) {
        Gson gson = GsonCockpit.createDefault();

        List<Map<String, Object>> variablesList = Lists.newArrayList();

        Map<String, Object> variables = null;

        // Try to convert the body to a map
        JsonElement body = JsonParser.parseString(requestBody);
        if (body.isJsonArray() && body.getAsJsonArray().size() > 0 && isGenericData(body.getAsJsonArray().get(0))) {
            // Convert to List of CockpitGenericData to values into map
            CockpitGenericDataList genericDataList = gson.fromJson(requestBody, CockpitGenericDataList.class);

            for (CockpitGenericData genericData : genericDataList) {
                variables = Maps.newHashMap();

                for (CockpitGenericDataEntry dataEntry : genericData.getData()) {
                    variables.put(dataEntry.getKey(), dataEntry.getValue());
                }

                variablesList.add(variables);
            }

        } else {
            Type typeOfHashMap = new TypeToken<List<Map<String, Object>>>() {
            }.getType();

            try {
                variablesList = gson.fromJson(requestBody, typeOfHashMap);
                if (variablesList == null) {
                    variablesList = Lists.newArrayList();
                }

                for (Map<String, Object> variablesListEntry : variablesList) {
                    if (variablesListEntry != null && variablesListEntry.containsKey("nullvalues")) {
                        if (variablesListEntry.get("nullvalues") instanceof List) {
                            for (Object nullValueField : (List<?>) variablesListEntry.get("nullvalues")) {
                                // Names pass through String.valueOf here, so a non-string name
                                // such as a number is used in its text form.
                                variablesListEntry.put(String.valueOf(nullValueField), null);
                            }
                        }
                        variablesListEntry.remove("nullvalues");
                    }
                }
            } catch (IllegalStateException e) {
                // On IllegalStateException the list is returned as it stands: the initial empty
                // list if parsing failed, or the parsed entries if a later step threw.
                LOGGER.error("Error when converting JSON input\n{}", requestBody, e);
            }

        }

        return variablesList;
    }

    /** True when the JSON is the generic data wrapper, an object with a "data" list. */
    private static boolean isGenericData(JsonElement json) {
        return json.isJsonObject() && json.getAsJsonObject().get("data") instanceof JsonArray;
    }
	
	
}
