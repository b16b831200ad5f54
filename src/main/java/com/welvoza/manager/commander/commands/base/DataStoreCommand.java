/*
 * Reads and writes tabular files for manager events and keeps a per-event JSON record of unique
 * keys already processed. executeReadCommand resolves a file path from feature and event params,
 * opens it with the supplied IFileDataReader and hands each ExcelCommandEntry to processSelect.
 * processSelect either reads that entry's data or builds its item-type config and posts it through
 * uploadConfig. executeWriteCommand resolves the path the same way and writes the incoming entries
 * through an IFileDataWriter. recordProcessedKey and readUniqueKeyFile share the file '<event
 * key>-keys.json' in the folder given by getFileLocationInExec, and processQuery decides per entry
 * whether a query template lets it through.
 */
package com.welvoza.manager.commander.commands.base;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.model.DataStoreCommandEntry;
import com.welvoza.manager.commander.model.excelcommands.ExcelCommandEntry;
import com.welvoza.manager.commander.model.excelcommands.ExcelCommandsList;
import com.welvoza.manager.commander.model.uniquekeys.UniqueKeyEntry;
import com.welvoza.manager.commander.model.uniquekeys.UniqueKeys;
import com.welvoza.manager.commander.utils.ManagerConfigUtils;
import com.welvoza.manager.commander.utils.VelocityTools;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.apps.clmexchamgeapp.CockpitAdapterConfig;
import io.promind.adapter.facade.model.apps.clmexchamgeapp.CockpitAdapterConfigItemType;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitAdapterDataMap;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.RestApiClientBase;
import io.promind.logging.model.Status;
import io.promind.utils.DateUtils;
import io.promind.utils.FileUtils;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataStoreCommand extends ManagerCommandBase {

    private final static Logger LOGGER = LoggerFactory.getLogger(DataStoreCommand.class);

    /**
     * Evaluates each string event param as a Velocity template over the incoming entry ('data')
     * and its parent ('parent'), and adds each resulting key not yet stored, stamped with the
     * current time. Params whose value starts with 'on' are skipped. The key file is rewritten
     * only when at least one key was added. The response is 'Done' whether or not any key was new,
     * and is an error only when the key file could not be read.
     */
    public CockpitHttpResponse<CockpitGenericData> recordProcessedKey(ConsoleParams params,
                                                                      CockpitListenerEvent event,
                                                                      CockpitAdapterDataEntry incomingData,
                                                                      CockpitGenericDataHierarchy incomingDataParent) {

        CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<CockpitGenericData>();
        // Null here means reading or parsing threw; a key file that does not exist yet comes back
        // as an empty UniqueKeys, so the first run still proceeds.
        UniqueKeys uniqueKeyData = readUniqueKeyFile(params, event);
        if (uniqueKeyData == null) {
            response.setError("Unique key file of " + event.getKey() + " could not be read");
            return response;
        }

        boolean uniqueKeyIsPresent = false;
        boolean entryAdded = false;
        String uniqueKey = null;

        if (event.getParams() != null) {

            for (Map.Entry<String, Object> param : event.getParams().entrySet()) {
                if (param.getValue() != null && param.getValue() instanceof String && !StringUtils.startsWith(param.getValue().toString(), "on")) {

                    Map<String, Object> velocityParams = Maps.newHashMap();
                    velocityParams.put("data", incomingData);
                    velocityParams.put("parent", incomingDataParent);

                    // Each matching param yields its own key, so an event with two key templates
                    // records both; after the loop, uniqueKey and uniqueKeyIsPresent hold only the
                    // last param's values.
                    uniqueKey = VelocityTools.evaluate(param.getValue().toString(), null, velocityParams);
                    uniqueKeyIsPresent = uniqueKeyData.checkIfUniqueKeyWasProcessed(uniqueKey);

                    if (!uniqueKeyIsPresent) {
                        UniqueKeyEntry uniqueKeyEntry = new UniqueKeyEntry();
                        uniqueKeyEntry.setKey(uniqueKey);
                        uniqueKeyEntry.setAdded(DateUtils.now());

                        uniqueKeyData.add(uniqueKeyEntry);
                        entryAdded = true;
                    }
                }
            }
        }

        if (entryAdded) {
            // A blank key is only logged. String concatenation turns a null key into the name
            // 'null-keys.json', which every keyless event would then share.
            if (StringUtils.isBlank(event.getKey())) {
                LOGGER.error("The key field is missing for event {}. Matching duplicate keys will not be available", event.getPerform());
            }

            // Same path that readUniqueKeyFile reads, so the next call sees the keys added here;
            // the full UniqueKeys set, old and new keys together, is serialized.
            String uniqueKeyContainerFileLocation = getFileLocationInExec(params, event, event.getKey() + "-keys.json");
            // write unique key data to resolved file location
            Gson gson = GsonCockpit.createDefault();
            String input = gson.toJson(uniqueKeyData);
            FileUtils.dumpStringToFile(input, uniqueKeyContainerFileLocation);
        }

        response.setSuccess("Done");
        return response;
    }

    /**
     * Returns the stored keys for event.getKey(), an empty UniqueKeys when the file is absent, or
     * null when reading or parsing throws; the exception is only logged, so callers must check for
     * null.
     */
    public UniqueKeys readUniqueKeyFile(ConsoleParams params,
                                        CockpitListenerEvent event) {
        UniqueKeys uniqueKeyData = null;

        String uniqueKeyContainerFileLocation = getFileLocationInExec(params, event, event.getKey() + "-keys.json");
        // open container and read json content
        try {
            File uniqueContainerFile = new File(uniqueKeyContainerFileLocation);

            if (uniqueContainerFile.exists()) {
                String uniqueKeyDataString = FileUtils.readFileToString(uniqueContainerFile, Charset.forName("UTF-8"));
                // convert unique keys json to object
                Gson gson = GsonCockpit.createDefault();
                uniqueKeyData = gson.fromJson(uniqueKeyDataString, UniqueKeys.class);
            } else {
                uniqueKeyData = new UniqueKeys();
            }

        } catch (Exception e) {
            LOGGER.error("Error reading unique key file in {}", uniqueKeyContainerFileLocation, e);
        }

        return uniqueKeyData;
    }

    /**
     * Exceptions while opening or reading are logged, not rethrown, and give an error response.
     */
    public CockpitHttpResponse<CockpitGenericData> executeReadCommand(
            String command,
            RestApiClientBase client,
            ConsoleParams consoleParams,
            CockpitManagerFeature feature,
            CockpitListenerEvent event,
            Map<String, String> cockpitProps,
            ExcelCommandsList excelCommands,
            IFileDataReader reader) {

        CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<CockpitGenericData>();
        response.setResponseStatus(Status.FAILURE_CANCELLED);

        CockpitGenericData data = new CockpitGenericData();
        CockpitAdapterDataMap dataResponse = null;

        // A 'filename' from the merged params, where event values override feature values, wins.
        // Only when it is blank is the path built from the event's FILENAME and FILELOCATION, with
        // FILELOCATIONABS used if FILELOCATION is blank.
        String file = (String) ParamUtils.getParam(getMergedParams(feature, event, null), "filename", "");
        if (StringUtils.isBlank(file)) {
            String filename = (String) ParamUtils.getParam(event.getParams(), "FILENAME", "");
            String filelocation = (String) ParamUtils.getParam(event.getParams(), "FILELOCATION", "");
            if (StringUtils.isBlank(filelocation)) {
                filelocation = (String) ParamUtils.getParam(event.getParams(), "FILELOCATIONABS", "");
            }
            // A location that already ends with the name is taken as the full path. FILELOCATION
            // '/data/in' with FILENAME 'a.xlsx' gives '/data/in/a.xlsx', while FILELOCATION
            // '/data/in/a.xlsx' is used unchanged.
            if (!StringUtils.endsWith(filelocation, filename)) {
                if (!StringUtils.endsWith(filelocation, "/")) {
                    filelocation += "/";
                }
                file = filelocation + filename;
            } else {
                file = filelocation;
            }
        }

        try {

            // fall back to the file of the excel commands
            if (StringUtils.isBlank(file) && excelCommands != null) {
                // Every entry is checked, so when several entries name a file the last non-blank
                // one is used.
                for (ExcelCommandEntry excelCommand : excelCommands) {
                    if (StringUtils.isNotBlank(excelCommand.getFile())) {
                        file = excelCommand.getFile();
                    }
                }
            }

            LOGGER.info("{} for File {}", command, file);

            CockpitAdapterConfig adapterConfig = new CockpitAdapterConfig();

            // adapterKey and contextKey, when present, are the values uploadConfig puts into the
            // endpoint path.
            Map<String, Object> config = getMergedParams(feature, event, null);
            if (config.containsKey("adapterKey")) {
                adapterConfig.setAdapterKey(config.get("adapterKey").toString());
            }
            if (config.containsKey("contextKey")) {
                adapterConfig.setContextKey(config.get("contextKey").toString());
            }

            Map<String, CockpitAdapterDataMap> adapterData = Maps.newHashMap();

            InputStream is = null;
            // A 'file:/' prefix loads a classpath resource: 'file:/tpl/a.xlsx' is looked up as the
            // absolute resource name '/tpl/a.xlsx'. Any other value is a filesystem path passed
            // through ManagerConfigUtils.resolvePath.
            if (StringUtils.startsWith(file, "file:/")) {
                is = this.getClass().getResourceAsStream(StringUtils.substringAfter(file, "file:"));
            } else {
                is = new FileInputStream(ManagerConfigUtils.resolvePath(file));
            }

            reader.open(is, file);
            // excelCommands must be non-null here, since iterating null throws into the catch
            // below and gives an error response. Every entry uses the same reader and
            // adapterConfig, and only the last entry's result is kept.
            for (ExcelCommandEntry excelCommand : excelCommands) {
                dataResponse = processSelect(
                        client,
                        consoleParams,
                        command,
                        reader,
                        excelCommand,
                        feature,
                        event,
                        adapterConfig,
                        adapterData);
            }

        } catch (Exception e) {
            LOGGER.error("Error when processing excel file", e);
            response.setError("Error when processing file " + file);
            return response;
        }

        // In config mode processSelect returns null, so the result then carries no data map.
        data.setDataMap(dataResponse);
        response.setSuccess(data, "Result");
        return response;
    }

    /**
     * Writes every entry of incomingDataList, without skipIf filtering, into a single worksheet
     * named 'Data'. The path is resolved as in executeReadCommand but has no fallback to
     * excelCommands.
     */
    public CockpitHttpResponse<CockpitGenericData> executeWriteCommand(
            String command,
            RestApiClientBase client,
            ConsoleParams consoleParams,
            CockpitManagerFeature feature,
            CockpitListenerEvent event,
            Map<String, String> cockpitProps,
            ExcelCommandsList excelCommands,
            List<CockpitAdapterDataEntry> incomingDataList,
            CockpitGenericDataHierarchy incomingDataParent,
            IFileDataWriter writer) {

        CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<CockpitGenericData>();
        response.setResponseStatus(Status.FAILURE_CANCELLED);

        CockpitGenericData data = new CockpitGenericData();
        CockpitAdapterDataMap dataResponse = null;

        String file = (String) ParamUtils.getParam(getMergedParams(feature, event, null), "filename", "");
        if (StringUtils.isBlank(file)) {
            String filename = (String) ParamUtils.getParam(event.getParams(), "FILENAME", "");
            String filelocation = (String) ParamUtils.getParam(event.getParams(), "FILELOCATION", "");
            if (StringUtils.isBlank(filelocation)) {
                filelocation = (String) ParamUtils.getParam(event.getParams(), "FILELOCATIONABS", "");
            }
            if (!StringUtils.endsWith(filelocation, filename)) {
                if (!StringUtils.endsWith(filelocation, "/")) {
                    filelocation += "/";
                }
                file = filelocation + filename;
            } else {
                file = filelocation;
            }
        }

        writer.create(file);
        writer.createWorksheet("Data", 0, 0);
        writer.appendInstancesToWorksheet(incomingDataList, incomingDataParent, 0);

        // save returns the path actually written, and that path, not file, is what is reported and
        // copied.
        String targetFileLocation = writer.save();
        LOGGER.info("Saved result to {}", targetFileLocation);

        // The optional copy takes the file as saved (with its extension) and leaves the source in
        // place. A failure is logged and the response still reports success.
        String moveToFolderStr = (String) ParamUtils.getParam(event.getParams(), "moveToFolder", "");
        if (StringUtils.isNotBlank(moveToFolderStr)) {
            LOGGER.info("Move {} to folder {}", file, moveToFolderStr);
            try {
                File moveFromFile = new File(targetFileLocation);
                File moveToFolder = new File(moveToFolderStr);
                FileUtils.copyFileToDirectory(moveFromFile, moveToFolder);
            } catch (Exception e) {
                LOGGER.error("Error moving file {} to folder {} - {}", file, moveToFolderStr, e);
            }
        }

        // dataResponse is never assigned in this method, so the result always has a null data map
        // and the saved path travels only in the message.
        data.setDataMap(dataResponse);
        response.setSuccess(data, "Result saved to " + targetFileLocation);
        return response;
    }

    /**
     * Registers the entry's item type on the shared adapterConfig, then branches on the command
     * name. A command ending in 'config' lets the reader fill in that item type and posts
     * adapterConfig. Any other command reads the entry's data. Only the read branch returns data.
     */
    private CockpitAdapterDataMap processSelect(
            RestApiClientBase client,
            ConsoleParams consoleParams,
            String command,
            IFileDataReader reader,
            ExcelCommandEntry excelCommand,
            CockpitManagerFeature feature,
            CockpitListenerEvent event,
            CockpitAdapterConfig adapterConfig,
            Map<String, CockpitAdapterDataMap> adapterData
    ) throws SQLException {
        String itemTypeKey = excelCommand.getItemType();
        CockpitAdapterConfigItemType itemType = adapterConfig.addItemType(
                itemTypeKey,
                excelCommand.getItemTypeName());

        Map<String, Object> params = getMergedParams(feature, event, null);
        CockpitAdapterDataMap dataResponse = null;

        // config
        if (StringUtils.endsWith(command, "config")) {
            itemType = reader.config(itemType, excelCommand, event, params);

            // upload config
            if (client != null) {
                // Runs once per config entry, so several entries post adapterConfig several times,
                // each with its state after that entry. Only a successful upload is logged.
                CockpitHttpResponse<CockpitGenericData> uploadConfig = uploadConfig(client, adapterConfig);
                if (uploadConfig.isSuccess()) {
                    LOGGER.info("Completed sending config for {} / {} to cockpit365", adapterConfig.getAdapterKey(), adapterConfig.getContextKey());
                }
            } else {
                LOGGER.error("Cannot upload config to Cockpit365 as no client is configured");
            }

        } else {
            // data for itemtype
            dataResponse = reader.read(excelCommand, consoleParams, event, params);
        }

        if (excelCommand.isDebug()) {
            Gson gson = GsonCockpit.createDefaultPrettyPrint();
            LOGGER.info("config = {}", gson.toJson(itemType));
            LOGGER.info("data = {}", gson.toJson(dataResponse));
        }

        return dataResponse;

    }

    public CockpitHttpResponse<CockpitGenericData> uploadConfig(
            RestApiClientBase client,
            CockpitAdapterConfig adapterConfig) {
        // With adapterKey 'a1' and contextKey 'c1' the endpoint becomes
        // 'dataqueue/adapter/a1/c1/config?updateContext=true'; a missing key appears as the text
        // 'null' in the path.
        String adapterKey = adapterConfig.getAdapterKey();
        String contextKey = adapterConfig.getContextKey();

        // change config
        String endpoint = "dataqueue/adapter"
                + "/" + adapterKey
                + "/" + contextKey
                + "/config?updateContext=true";

        Gson gson = GsonCockpit.createDefault();
        String body = gson.toJson(adapterConfig);

        // post
        CockpitHttpResponse<String> response = client.getClient().postJson(
                endpoint,
                body);

        return new CockpitHttpResponse<CockpitGenericData>(response);
    }

    public boolean processQuery(
            DataStoreCommandEntry command,
            CockpitListenerEvent event,
            CockpitAdapterDataEntry dataEntryMap,
            Map<String, Object> params
    ) {
        boolean add = true;
        // A null entry is never added, and a query without '$' is treated as no condition, so the
        // entry passes.
        if (dataEntryMap == null) {
            return false;
        }

        String query = command.getQuery();
        String queryResult = null;
        if (StringUtils.contains(query, "$")) {
            // The entry goes into the caller's params map as 'data' and stays there after the
            // call, so later evaluations with the same map still see it.
            params.put("data", dataEntryMap);
            queryResult = VelocityTools.evaluateRecursive(query, null, params);
            // Only a result equal to 'false' after trimming, in any letter case, rejects the
            // entry. ' FALSE ' rejects it, while an empty result or any other text accepts it.
            if (StringUtils.equalsIgnoreCase(StringUtils.trim(queryResult), "false")) {
                add = false;
            } else {
                add = true;
            }
        }

        return add;
    }



}
