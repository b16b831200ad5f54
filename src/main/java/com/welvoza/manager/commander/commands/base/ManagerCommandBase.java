/*
 * Shared base for manager commands. It turns command strings into lower-case verbs, merges feature
 * and event params, builds file paths under a per-worker, per-profile exec folder, and resolves
 * Velocity templates found in param values. Incoming data entries are first filtered by the
 * event's skipIf template in filterIncomingData, then exposed to templates as 'record' and
 * 'records' by prepareAndEvaluateEnvironmentVariablesWithIncomingData. propertiesFromProfile is
 * the only instance state; convertApplicationContextToProperties fills it. Several helpers change
 * maps passed to them: the incoming list, the event params and additionalParams.
 */
package com.welvoza.manager.commander.commands.base;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.model.InputOutputVariableValue;
import com.welvoza.manager.commander.model.InputVariable;
import com.welvoza.manager.commander.utils.VelocityTools;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.internal.LinkedTreeMap;

import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.http.utils.PropertiesUtils;
import io.promind.utils.FileUtils;
import io.promind.utils.StringUtils;

import java.util.List;
import java.util.Map;

public abstract class ManagerCommandBase {
    /**
     * Connection settings by name; null until set or until convertApplicationContextToProperties
     * creates the map.
     */
    private Map<String, String> propertiesFromProfile;

    public abstract String getCommandPrefix();

    public String getCommand(String command) {
        String execute = command;
        // With prefix 'excel', 'excel:ReadConfig' becomes 'readconfig'; the lower-case result
        // suits case-sensitive checks such as processSelect's endsWith('config').
        execute = StringUtils.replace(execute, getCommandPrefix() + ":", "");
        execute = execute.toLowerCase();
        return execute;
    }

    /**
     * Reads the map stored under paramName, as Gson parses it into LinkedTreeMap. A plain string
     * entry is taken as the value. A nested map sets value and fallback from its 'value' and
     * 'fallback' keys, and its other keys are ignored. So
     * {"a":"x","b":{"value":"y","fallback":"z"}} gives a=x, and b=y with fallback z. Any other
     * value type fails the cast with a ClassCastException.
     */
    public InputVariable processVariables(Map<String, Object> step, String paramName, Object fallback) {
        InputVariable variables = new InputVariable();

        if (step != null) {
            LinkedTreeMap<String, Object> resultObject = (LinkedTreeMap<String, Object>) step.get(paramName);
            if (resultObject != null && !resultObject.entrySet().isEmpty()) {
                for (Map.Entry<String, Object> resultEntry : resultObject.entrySet()) {
                    String key = resultEntry.getKey();
                    InputOutputVariableValue variable = new InputOutputVariableValue();
                    if (resultEntry.getValue() instanceof String) {
                        variable.setValue(resultEntry.getValue().toString());
                    } else {
                        LinkedTreeMap<String, Object> valueMap = (LinkedTreeMap<String, Object>) resultEntry.getValue();
                        for (Map.Entry<String, Object> variableValueDetails : valueMap.entrySet()) {
                            switch (variableValueDetails.getKey()) {
                                case "value":
                                    variable.setValue(variableValueDetails.getValue().toString());
                                    break;
                                case "fallback":
                                    variable.setFallback(variableValueDetails.getValue().toString());
                                    break;
                            }
                        }
                    }
                    variables.put(key, variable);
                }
            }
        }

        return variables;
    }

    public List<CockpitAdapterDataEntry> filterIncomingData(
            List<CockpitAdapterDataEntry> incomingDataList,
            CockpitAdapterDataEntry incomingData,
            CockpitListenerEvent event) {
        List<CockpitAdapterDataEntry> incomingDataListSet = Lists.newArrayList();

        // A list holding a single null is emptied in place in the caller's list, so the method
        // then falls back to incomingData.
        if (incomingDataList != null && incomingDataList.size() == 1 && incomingDataList.get(0) == null) {
            incomingDataList.remove(0);
        }

        // With runForEach set the list is ignored and only incomingData is returned, as a
        // one-element list; with neither list nor incomingData the result is empty.
        if (incomingDataList != null && !incomingDataList.isEmpty() && !event.isRunForEach()) {
            boolean skip = false;
            Map<String, Object> skipIfParams = event.getParams();
            for (CockpitAdapterDataEntry incomingDataListSetEntry : incomingDataList) {
                // Each entry is exposed as 'record' inside the event's own params map so the
                // skipIf template can see it; the entry is kept when evaluateBoolean returns
                // false.
                skipIfParams.put("record", incomingDataListSetEntry);
                skip = VelocityTools.evaluateBoolean(event.getSkipIf(), null, skipIfParams);
                if (!skip) {
                    incomingDataListSet.add(incomingDataListSetEntry);
                }
            }

            // Removing 'record' afterwards keeps the last entry out of later uses of the event
            // params; an event param already named 'record' is removed as well.
            skipIfParams.remove("record");
        } else if (incomingData != null) {
            incomingDataListSet.add(incomingData);
        }
        return incomingDataListSet;
    }

    /**
     * Writes into additionalParams itself when it is given, else into a new map. Event params are
     * put after feature params, so feature a=1 with event a=2 yields a=2.
     */
    public Map<String, Object> getMergedParams(CockpitManagerFeature feature, CockpitListenerEvent event, Map<String, Object> additionalParams) {
        Map<String, Object> params = additionalParams;
        if (params == null) {
            params = Maps.newHashMap();
        }
        // add feature properties
        if (feature != null && feature.getParams() != null) {
            for (Map.Entry<String, Object> param : feature.getParams().entrySet()) {
                params.put(param.getKey(), param.getValue());
            }
        }
        // add event properties
        if (event != null && event.getParams() != null) {

            for (Map.Entry<String, Object> param : event.getParams().entrySet()) {
                params.put(param.getKey(), param.getValue());
            }
        }
        return params;
    }

    public static String getFileLocationInExec(ConsoleParams params, CockpitListenerEvent event, String filename) {
        return getFileLocationInExec(params, event, null, filename);
    }

    /**
     * The profile is the text between the last '-' and '.properties' of the properties file name.
     * With 'manager-dev.properties' and worker 'w1' the folder is '<base>exec/w1-dev/'. subFolder
     * and filename are appended with no separator added, so 'in' and 'k.json' join as
     * '.../inkey.json'-style 'ink.json' unless subFolder ends with '/'.
     */
    public static String getFileLocationInExec(ConsoleParams params, CockpitListenerEvent event, String subFolder, String filename) {
        // resolve profile from current properties file
        String profile = StringUtils.substringAfterLast(params.getPropertiesFile(), "-");
        profile = StringUtils.substringBeforeLast(profile, ".properties");

        // get property base path
        String propertyBasePath = PropertiesUtils.getPropertyBasePath();

        // adapt folder location
        String execFolder = propertyBasePath + "exec/" + params.getConfigWorker() + "-" + profile + "/";
        if (StringUtils.isNotBlank(subFolder)) {
            execFolder += subFolder;
        }

        // createDirectories
        FileUtils.createDirectories(execFolder);

        // add file, absolute paths are used as they are
        String execFileLocation = execFolder + filename;
        // A leading separator or drive letter counts as absolute. The exec folder is created
        // even when the filename is absolute.
        if (StringUtils.startsWithAny(filename, "/", "\\") || (filename != null && filename.matches("[A-Za-z]:.*"))) {
            execFileLocation = filename;
        }

        return execFileLocation;
    }

    public Map<String, String> getPropertiesForProfile() {
        return propertiesFromProfile;
    }

    public void setPropertiesForProfile(Map<String, String> propertiesFromProfile) {
        this.propertiesFromProfile = propertiesFromProfile;
    }

    /**
     * Copies the context's connection fields into propertiesFromProfile, creating the map if
     * needed and overwriting entries of the same name; the port is stored as its decimal text. A
     * null context leaves the map unchanged.
     */
    public void convertApplicationContextToProperties(ApplicationContext applicationContext) {
        if (applicationContext != null) {
            // setup anyway
            if (propertiesFromProfile == null) {
                propertiesFromProfile = Maps.newHashMap();
            }

            // store params
            propertiesFromProfile.put("username", applicationContext.getUsername());
            propertiesFromProfile.put("password", applicationContext.getPassword());
            propertiesFromProfile.put("protocol", applicationContext.getProtocol());
            propertiesFromProfile.put("host", applicationContext.getHost());
            propertiesFromProfile.put("port", Integer.toString(applicationContext.getPort()));
            propertiesFromProfile.put("contextPath", applicationContext.getContextPath());
            propertiesFromProfile.put("dxcontextname", applicationContext.getDxcontextname());
            propertiesFromProfile.put("dxcontextidentifier", applicationContext.getDxcontextidentifier());
            propertiesFromProfile.put("cockpitContextKey", applicationContext.getCockpitContextKey());
        }
    }

    protected Map<String, Object> prepareAndEvaluateEnvironmentVariables(CockpitListenerEvent event) {
        return prepareAndEvaluateEnvironmentVariables(event, null);
    }

    /**
     * Resolves each event param into a new map. A null value stays null, and a value without '$'
     * is kept as its toString text. A value with '$' is evaluated against the raw event params,
     * then additionalVelocityParams, then the event under 'event', later ones overriding earlier
     * ones. A result still containing '$' drops the key. Example: base='/data' and
     * path='${base}/in' give path='/data/in'.
     */
    protected Map<String, Object> prepareAndEvaluateEnvironmentVariables(CockpitListenerEvent event, Map<String, Object> additionalVelocityParams) {
        Map<String, Object> envParams = Maps.newHashMap();
        for (Map.Entry<String, Object> eventParam : event.getParams().entrySet()) {
            String key = eventParam.getKey();
            Object resolvedObj = eventParam.getValue();

            if (resolvedObj == null) {
                envParams.put(key, null);
            } else {
                String resolved = resolvedObj.toString();
                if (StringUtils.contains(resolved, "$")) {
                    // The context is rebuilt for each value from the unresolved params, so one
                    // param's resolved text is never visible to another.
                    Map<String, Object> pa = Maps.newHashMap(event.getParams());
                    if (additionalVelocityParams != null) {
                        pa.putAll(additionalVelocityParams);
                    }
                    pa.put("event", event);
                    resolved = VelocityTools.evaluate(resolved, null, pa);
                    if (!StringUtils.contains(resolved, "$")) {
                        envParams.put(key, resolved);
                    }
                } else {
                    envParams.put(key, resolved);
                }
            }
        }
        return envParams;
    }

    /**
     * Same resolution as the event overload, over any map and without an 'event' entry in the
     * context.
     */
    protected Map<String, Object> prepareAndEvaluateEnvironmentVariables(
            Map<String, Object> valueMap,
            Map<String, Object> additionalVelocityParams) {
        Map<String, Object> envParams = Maps.newHashMap();
        for (Map.Entry<String, Object> eventParam : valueMap.entrySet()) {
            String key = eventParam.getKey();
            Object resolvedObj = eventParam.getValue();

            if (resolvedObj == null) {
                envParams.put(key, null);
            } else {
                String resolved = resolvedObj.toString();
                if (StringUtils.contains(resolved, "$")) {
                    Map<String, Object> pa = Maps.newHashMap(valueMap);
                    if (additionalVelocityParams != null) {
                        pa.putAll(additionalVelocityParams);
                    }
                    resolved = VelocityTools.evaluate(resolved, null, pa);
                    if (!StringUtils.contains(resolved, "$")) {
                        envParams.put(key, resolved);
                    }
                } else {
                    envParams.put(key, resolved);
                }
            }
        }
        return envParams;
    }

    protected Map<String, Object> prepareAndEvaluateEnvironmentVariablesWithIncomingData(
            CockpitListenerEvent event,
            List<CockpitAdapterDataEntry> incomingDataList,
            CockpitAdapterDataEntry incomingData,
            boolean mergeIncomingData) {
        // filterIncomingData returns a new list each time, so the size check decides whether
        // 'records' is set; an empty filtered list leaves it out.
        List<CockpitAdapterDataEntry> filteredIncomingDataList = filterIncomingData(incomingDataList, incomingData, event);

        Map<String, Object> preparedEnvParams = Maps.newHashMap();
        if (incomingData != null) {
            preparedEnvParams.put("record", incomingData);
        }
        if (filteredIncomingDataList != null && filteredIncomingDataList.size() != 0) {
            preparedEnvParams.put("records", filteredIncomingDataList);
        }

        // With merging, the result holds 'record' and 'records' plus the resolved event params,
        // which win on a name clash. Without merging, only the resolved params are returned, and
        // the incoming data served only as template context.
        if (mergeIncomingData) {
            preparedEnvParams.putAll(prepareAndEvaluateEnvironmentVariables(event, preparedEnvParams));
            return preparedEnvParams;
        } else {
            return prepareAndEvaluateEnvironmentVariables(event, preparedEnvParams);
        }
    }

    protected Map<String, Object> evaluateVelocityInMap(
            Map<String, Object> mapToEvaluate,
            Map<String, Object> velocityParams,
            boolean mergeVelocityParams) {

        Map<String, Object> preparedRecord = Maps.newHashMap();

        if (velocityParams != null) {
            // The whole velocityParams map becomes a single entry named 'record', so templates in
            // mapToEvaluate reach its values as ${record.name}.
            preparedRecord.put("record", velocityParams);
        }

        // Merging returns 'record' alongside the resolved values; otherwise only the resolved
        // values come back.
        if (mergeVelocityParams) {
            preparedRecord.putAll(prepareAndEvaluateEnvironmentVariables(mapToEvaluate, preparedRecord));
            return preparedRecord;
        } else {
            return prepareAndEvaluateEnvironmentVariables(mapToEvaluate, preparedRecord);
        }
    }

}
