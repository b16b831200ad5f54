/*
 * Serves the "db" console command prefix. For "execute", each event step (or the event params when
 * there are no steps) becomes a DatabaseCommandEntry. Connection properties are then loaded for
 * the event's credentials profile, and one JDBC connection runs the entries in order as selects or
 * inserts. Both kinds write into a per-item-type data map that is shared across the run and
 * exposed to later steps' templates under the event param "step". "record-processed" is passed
 * straight to recordProcessedKey. The response carries only the data map returned by the last
 * select or insert entry.
 */
package com.welvoza.manager.commander.commands.database;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.DataStoreCommand;
import com.welvoza.manager.commander.model.InputOutputVariableValue;
import com.welvoza.manager.commander.model.InputVariable;
import com.welvoza.manager.commander.model.dbcommands.DatabaseCommandEntry;
import com.welvoza.manager.commander.model.dbcommands.DatabaseCommandsList;
import com.welvoza.manager.commander.model.uniquekeys.UniqueKeys;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.welvoza.manager.commander.utils.VelocityTools;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldtype.BASECustomFieldType;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.apps.clmexchamgeapp.CockpitAdapterConfig;
import io.promind.adapter.facade.model.apps.clmexchamgeapp.CockpitAdapterConfigItemType;
import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitAdapterDataMap;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.exception.ConfigException;
import io.promind.logging.model.Status;
import io.promind.utils.ClassUtils;
import io.promind.utils.FileUtils;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command handler registered under the "db" prefix; the data-store helpers it calls (property
 * profiles, file locations, unique-key files, variable parsing) come from DataStoreCommand.
 */
public class DatabaseCommands extends DataStoreCommand implements IManagerCommand {

    private static final long      serialVersionUID = 1L;
    private static final Logger LOGGER           = LoggerFactory.getLogger(DatabaseCommands.class);

    /**
     * Help entry keyed "db", the same string returned as the command prefix, with a German and an
     * English description.
     */
    @Override
    public Help getHelp() {
        return new Help("db", "Datenbank Befehle", "", "Database commands", "");
    }

    /* (non-Javadoc)
     * @see com.welvoza.manager.commander.commands.IManagerCommand#getCommandPrefix()
     */
    @Override
    public String getCommandPrefix() {
        return "db";
    }

    /**
     * The subcommand comes from getCommand(command); any value other than "execute" or
     * "record-processed" returns the freshly built response with no status set.
     */
    @Override
    public CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params, CockpitManagerFeature feature,
            CockpitListenerEvent event, List<CockpitAdapterDataEntry> incomingDataList, CockpitAdapterDataEntry incomingData,
            CockpitGenericDataHierarchy incomingDataParent) {
        CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<CockpitGenericData>();

        String credentialsProfile = event.getCredentials();
        // Built fresh on every call, so entries never carry over from one run to the next.
        DatabaseCommandsList commands = new DatabaseCommandsList();
        String cmd = getCommand(command);
        switch (cmd) {
        case "execute":

            // Steps take precedence: the event's own params are treated as a single step only when
            // the step list is null or empty.
            if (event.getSteps() != null && !event.getSteps().isEmpty()) {
                for (Map<String, Object> step : event.getSteps()) {
                    executeStep(step, commands, event);
                }
            } else {
                executeStep(event.getParams(), commands, event);
            }

            // Steps are parsed before the properties are loaded, so a ConfigException cancels the
            // whole run without executing any of them.
            Map<String, String> cockpitProps = null;
            try {
                cockpitProps = PropertiesHandler.getPropertiesForProfile(params, credentialsProfile, getPropertiesForProfile());
                response = runSqlExecuteCommand(params, event, cockpitProps, commands);
            } catch (ConfigException e1) {
                LOGGER.error("Database Config missing", e1);
                response.setResponseStatus(Status.FAILURE_CANCELLED);
            }
            break;
        case "record-processed":
            response = recordProcessedKey(params, event, incomingData, incomingDataParent);
            break;
        default:
            break;
        }

        return response;
    }

    /**
     * Each step key is cast to String, so a present value must already be a String. Defaults apply
     * when a key is missing: queryType "select", itemType "DEFAULT", itemTypeName "Default", debug
     * and updateConfig "false", maxResultSize "50".
     */
    @SuppressWarnings("unchecked")
    private void executeStep(Map<String, Object> step, DatabaseCommandsList commands, CockpitListenerEvent event) {

        String query = (String) ParamUtils.getParam(step, "query", null);
        String queryType = (String) ParamUtils.getParam(step, "queryType", "select");
        String queryFile = (String) ParamUtils.getParam(step, "queryFile", null);
        String itemType = (String) ParamUtils.getParam(step, "itemType", "DEFAULT");
        String itemTypeName = (String) ParamUtils.getParam(step, "itemTypeName", "Default");
        String tableName = (String) ParamUtils.getParam(step, "tableName", null);
        String updateConfig = (String) ParamUtils.getParam(step, "updateConfig", "false");
        String debug = (String) ParamUtils.getParam(step, "debug", "false");
        String title = (String) ParamUtils.getParam(step, "title", null);
        String skipIf = (String) ParamUtils.getParam(step, "skipIf", null);
        String uniqueValueExpr = (String) ParamUtils.getParam(step, "uniqueValueExpr", null);

        InputVariable input = processVariables(step, "input", null);
        InputVariable output = processVariables(step, "output", null);

        String maxResultSize = (String) ParamUtils.getParam(step, "maxResultSize", "50");
        DatabaseCommandEntry commandEntry;
        commandEntry = new DatabaseCommandEntry();
        commandEntry.setTableName(tableName);
        commandEntry.setQuery(query);
        commandEntry.setQueryType(queryType);
        commandEntry.setQueryFile(queryFile);
        // Unchecked cast: the step value must be a map of String to String, or the wrong element
        // types only show up when processSelect iterates it.
        if (step.get("queryReplace") != null) {
            Object replaceByMap = step.get("queryReplace");
            commandEntry.setQueryReplace((Map<String, String>) replaceByMap);
        }
        commandEntry.setItemType(itemType);
        commandEntry.setItemTypeName(itemTypeName);
        commandEntry.setTitle(title);
        commandEntry.setSkipIf(skipIf);
        commandEntry.setInput(input);
        commandEntry.setOutput(output);
        commandEntry.setUniqueValueExpr(uniqueValueExpr);
        // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" turn
        // debugging off.
        commandEntry.setDebug(Boolean.valueOf(debug));
        commandEntry.setUpdateConfig(Boolean.valueOf(updateConfig));
        // The default "50" ends up in setMaxRows in processSelect, capping a select at 50 rows.
        commandEntry.setMaxResultSize((Integer) ClassUtils.castValue(Integer.class, maxResultSize));
        commands.add(commandEntry);
    }

    /**
     * Opens one connection for all entries and dispatches each by query type. Every early return
     * keeps the preset FAILURE_CANCELLED status; only the path reaching setSuccess replaces it.
     */
    private CockpitHttpResponse<CockpitGenericData> runSqlExecuteCommand(ConsoleParams consoleParams, CockpitListenerEvent event,
            Map<String, String> cockpitProps, DatabaseCommandsList commands) {

        CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<CockpitGenericData>();
        response.setResponseStatus(Status.FAILURE_CANCELLED);
        CockpitGenericData data = new CockpitGenericData();

        CockpitAdapterDataMap dataResponse = null;

        Connection connection = null;

        // Missing properties default to "", so an absent jdbc entry ends in the "JDBC property is
        // not set" branch.
        String username = (String) ParamUtils.getParam(cockpitProps, "username", "");
        String password = (String) ParamUtils.getParam(cockpitProps, "password", "");
        String jdbcDriver = (String) ParamUtils.getParam(cockpitProps, "driver", "");
        String jdbc = (String) ParamUtils.getParam(cockpitProps, "jdbc", "");

        if (StringUtils.isNotBlank(jdbc)) {
            try {
                // Loading needed Java Classes
                if (StringUtils.isNotBlank(jdbcDriver)) {
                    // Loads the driver class explicitly; with a blank driver the code relies on
                    // DriverManager finding a driver for the URL on its own.
                    Class.forName(jdbcDriver);
                    LOGGER.info("Connect to DB {} with user {} ({})", jdbc, username, jdbcDriver);
                } else {
                    LOGGER.info("Connect to DB {} with user {}", jdbc, username);
                }

                // Creating connection to Database
                connection = DriverManager.getConnection(jdbc, username, password);

                // Both objects live for this run only and are shared by every entry: fields
                // accumulate on the config, and data maps are keyed by item type.
                CockpitAdapterConfig adapterConfig = new CockpitAdapterConfig();
                Map<String, CockpitAdapterDataMap> adapterData = Maps.newHashMap();

                for (DatabaseCommandEntry command : commands) {
                    // "external" is handled exactly like "select"; a query file is honoured for
                    // either. Any other type is skipped and leaves dataResponse holding the
                    // previous entry's map.
                    switch (command.getQueryType()) {
                    case "external":
                    case "select":

                        dataResponse = processSelect(connection, command, consoleParams, event, adapterConfig, adapterData);
                        break;
                    case "insert":
                        LOGGER.info("{} execute", command.getQueryType());
                        dataResponse = processInsert(connection, command, event, adapterConfig, adapterData);
                        break;
                    default:
                        continue;
                    }
                    // A null from either processor stops the remaining entries. There is no
                    // rollback here, so with JDBC's default auto-commit, earlier inserts stay in
                    // place.
                    if (dataResponse == null) {
                        response.setError("Error on " + command.getQueryType());
                        return response;
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error when connecting to DB", e);
                response.setError("Error when connecting to DB");
                return response;
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        LOGGER.error("Error when closing DB", e);
                    }
                }
            }
        } else {
            response.setError("JDBC property is not set");
            return response;
        }

        // Only the last processed entry's map is returned. If every entry had an unsupported type,
        // this is still null and the response is marked successful with no data.
        data.setDataMap(dataResponse);
        response.setSuccess(data, "Result");

        if (event.isDebug()) {
            Gson gson = GsonCockpit.createDefaultPrettyPrint();
            LOGGER.info("Result is:\n{}", gson.toJson(data));
        }

        return response;

    }

    /**
     * Registers the item type, resolves the SQL text, binds template values and runs the query.
     * Each column gets a field type, and each row lands in the shared map for this item type
     * unless its unique key was already processed. Returns null on any failure.
     */
    private CockpitAdapterDataMap processSelect(Connection connection, DatabaseCommandEntry command, ConsoleParams consoleParams,
            CockpitListenerEvent event, CockpitAdapterConfig adapterConfig, Map<String, CockpitAdapterDataMap> adapterData)
            throws SQLException {

        // Get information about result
        String itemTypeKey = command.getItemType();
        CockpitAdapterConfigItemType itemType = adapterConfig.addItemType(itemTypeKey, command.getItemTypeName());

        // Replace query file content
        String sqlQuery = command.getQuery();
        // A query file replaces the inline query. If the file is missing, this only logs and falls
        // back to the inline query; a read error returns null and aborts the run.
        if (StringUtils.isNotBlank(command.getQueryFile())) {
            LOGGER.info("Using query from file {}", command.getQueryFile());
            String queryFileLocation = getFileLocationInExec(consoleParams, event, command.getQueryFile());
            File queryFile = new File(queryFileLocation);
            if (queryFile.exists()) {
                try {
                    sqlQuery = FileUtils.readFileToString(queryFile, Charset.forName("UTF-8"));
                } catch (IOException e) {
                    LOGGER.error("Error reading query file {}", command.getQueryFile(), e);
                    return null;
                }
            } else {
                LOGGER.error("Could not find external SQL file {}", queryFileLocation);
            }
        }

        // Plain text substitution applied before templating. A key missing from the query, or a
        // blank replacement value, only logs a warning and leaves the text unchanged.
        if (command.getQueryReplace() != null) {
            for (Map.Entry<String, String> replaceEntry : command.getQueryReplace().entrySet()) {
                if (StringUtils.contains(sqlQuery, replaceEntry.getKey())) {
                    String replaceBy = replaceEntry.getValue();
                    if (StringUtils.isNotBlank(replaceBy)) {
                        sqlQuery = StringUtils.replace(sqlQuery, replaceEntry.getKey(), replaceBy);
                    } else {
                        LOGGER.warn("Input variable not replaced in query as key {} not found in sql query\n{}", replaceEntry.getKey(),
                                sqlQuery);
                    }
                } else {
                    LOGGER.warn("Input variable {} not found in sql query\n{}", replaceEntry.getKey(), sqlQuery);
                }
            }
        }
        List<Object> boundValues = Lists.newArrayList();
        // Templating runs only when the query contains "$". "step" is put into the event's own
        // params map, so it stays there for later steps and inserts.
        if (StringUtils.contains(sqlQuery, "$")) {
            Map<String, Object> params = event.getParams();
            params.put("step", adapterData);
            sqlQuery = VelocityTools.evaluateStatement(sqlQuery, params, boundValues);
        }

        CockpitAdapterDataMap dataResponse = new CockpitAdapterDataMap();

        try (PreparedStatement stmt = connection.prepareStatement(sqlQuery)) {
            // Values collected by evaluateStatement are bound in the order gathered: the first to
            // parameter 1, the second to 2, and so on.
            for (int i = 0; i < boundValues.size(); i++) {
                stmt.setObject(i + 1, boundValues.get(i));
            }
            // Per JDBC, a limit of 0 means no row limit.
            stmt.setMaxRows(command.getMaxResultSize());
            ResultSet rs = stmt.executeQuery();
            if (event.isDebug()) {
                LOGGER.info("{} executed", sqlQuery);
            }

            ResultSetMetaData metadata = rs.getMetaData();

            int columnCount = metadata.getColumnCount();
            // Type names are matched case-sensitively against lowercase spellings. A driver
            // reporting "INT" or "varchar" falls to the default and keeps STRING; only "int",
            // "smallint" and "numeric" become LONG.
            for (int i = 1; i <= columnCount; i++) {
                String columnType = metadata.getColumnTypeName(i);
                BASECustomFieldType fieldType = BASECustomFieldType.STRING;

                switch (columnType) {
                case "int":
                case "smallint":
                case "numeric":
                    fieldType = BASECustomFieldType.LONG;
                    break;
                case "char":
                case "nchar":
                case "nvarchar":
                    fieldType = BASECustomFieldType.STRING;
                    break;
                case "date":
                case "timestamp":
                    fieldType = BASECustomFieldType.TIMESTAMP;
                    break;
                case "long varchar":
                    fieldType = BASECustomFieldType.TEXT;
                    break;
                default:
                    if (event.isDebug()) {
                        LOGGER.warn("Column type {} for col {} not mapped", columnType, metadata.getColumnName(i));
                    }
                    break;
                }

                // The column name serves as both the field key and its display label.
                itemType.addField(fieldType, metadata.getColumnName(i), metadata.getColumnName(i));
            }

            // Prepare Data Response
            dataResponse = getDataMap(itemTypeKey, adapterData);
            UniqueKeys uniqueKeyData = readUniqueKeyFile(consoleParams, event);

            boolean skipRecord = false;
            // querySize counts every fetched row, skipped ones included; the log line reports both
            // numbers.
            int querySize = 0;
            int skippedSize = 0;
            while (rs.next()) {
                skipRecord = false;
                querySize++;
                // Using first column as record key
                String recordKey = rs.getString(1);

                // Trimmed column values are exposed to the expression as "data" in the event
                // params. The result replaces the first-column key even when blank, and a blank
                // key is never checked, so that row is always kept.
                if (StringUtils.isNotBlank(command.getUniqueValueExpr())) {
                    Map<String, String> columnData = Maps.newHashMap();
                    for (int i = 1; i <= columnCount; i++) {
                        columnData.put(metadata.getColumnName(i), StringUtils.trim(rs.getString(i)));
                    }
                    Map<String, Object> params = event.getParams();
                    params.put("data", columnData);
                    recordKey = VelocityTools.evaluate(command.getUniqueValueExpr(), null, params);
                    if (StringUtils.isNotBlank(recordKey)) {
                        // Keys are only checked here; this method never marks a key as processed.
                        boolean uniqueKeyIsPresent = uniqueKeyData.checkIfUniqueKeyWasProcessed(recordKey);
                        if (uniqueKeyIsPresent) {
                            if (event.isDebug()) {
                                LOGGER.info(" - Skip record {} as unique key already processed", recordKey);
                            }
                            skipRecord = true;
                            skippedSize++;
                        }
                    }
                }

                if (!skipRecord) {
                    for (int i = 1; i <= columnCount; i++) {
                        dataResponse.addDataEntry(recordKey, // recordKey
                                metadata.getColumnName(i), // key
                                StringUtils.trim(rs.getString(i))); // value
                    }
                }
            }

            LOGGER.info("Query returned {} entries, {} were skipped", querySize, skippedSize);
        }

        catch (Exception e) {
            if (event != null && event.getParams() != null) {
                LOGGER.error("Error when executing SQL:\n{}\nwith params\n{}", sqlQuery, event.getParams(), e);
            } else {
                LOGGER.error("Error when executing SQL:\n{}\n", sqlQuery, e);
            }
            return null;
        }

        if (event.isDebug()) {
            Gson gson = GsonCockpit.createDefaultPrettyPrint();
            LOGGER.debug("config = {}", gson.toJson(itemType));
            LOGGER.info("data = {}", gson.toJson(dataResponse));
        }

        return dataResponse;

    }

    /**
     * Creates the map for an item type the first time it is asked for and tags it with that key;
     * later calls return the same instance.
     */
    private CockpitAdapterDataMap getDataMap(String itemTypeKey, Map<String, CockpitAdapterDataMap> adapterData) {
        CockpitAdapterDataMap data;
        if (!adapterData.containsKey(itemTypeKey)) {
            data = new CockpitAdapterDataMap();
            data.setItemType(itemTypeKey);
            adapterData.put(itemTypeKey, data);
        } else {
            data = adapterData.get(itemTypeKey);
        }
        return data;
    }

    /**
     * Executes a database insert into the command's table using the command's
     * input variables as column values. Autogenerated ids are added to the
     * data map for output variables with the value "id". Returns null if the
     * insert failed.
     */
    private CockpitAdapterDataMap processInsert(Connection connection, DatabaseCommandEntry command, CockpitListenerEvent event,
            CockpitAdapterConfig adapterConfig, Map<String, CockpitAdapterDataMap> adapterData) {

        String itemTypeKey = command.getItemType();

        // Building query

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("INSERT INTO ");
        queryBuilder.append(command.getTableName());

        StringBuilder colsBuilder = new StringBuilder();
        StringBuilder valueBuilder = new StringBuilder();
        // The counter is the 1-based parameter index. Columns, placeholders and values are built
        // in the same loop, so the nth input key becomes the nth column and its value parameter n.
        int stmtCount = 0;

        Map<Integer, String> statementDataMap = Maps.newHashMap();
        // With no input variables, both the column list and the value list stay empty.
        if (command.getInput() != null) {
            for (Map.Entry<String, InputOutputVariableValue> inputVariable : command.getInput().entrySet()) {
                InputOutputVariableValue inputVariableValue = inputVariable.getValue();
                stmtCount++;
                StringUtils.addToSB(colsBuilder, inputVariable.getKey(), ",");
                StringUtils.addToSB(valueBuilder, "?", ",");
                String value = inputVariableValue.getValue();
                // Values containing "$" are rendered by the template engine, with earlier results
                // available as "step". All values are then bound as strings with setString.
                if (StringUtils.contains(value, "$")) {
                    Map<String, Object> params = event.getParams();
                    params.put("step", adapterData);
                    value = VelocityTools.evaluate(value, null, params);
                    statementDataMap.put(stmtCount, value);
                } else {
                    statementDataMap.put(stmtCount, value);
                }
            }
        }

        queryBuilder.append(" (");
        queryBuilder.append(colsBuilder);
        queryBuilder.append(") values (");
        queryBuilder.append(valueBuilder);
        queryBuilder.append(")");

        // Creating insert statement and filling parameters
        CockpitAdapterDataMap dataResponse = null;
        // Generated keys are requested so that an "id" output can be read back after the update.
        try (PreparedStatement statement = connection.prepareStatement(queryBuilder.toString(), Statement.RETURN_GENERATED_KEYS);) {
            LOGGER.info("Run query:\n{}", queryBuilder.toString());
            for (Map.Entry<Integer, String> statementData : statementDataMap.entrySet()) {
                statement.setString(statementData.getKey(), statementData.getValue());
                LOGGER.info("   - {} = {}", statementData.getKey(), statementData.getValue());
            }

            // Execute the new statement and get the auto generated OID
            int affectedRows = statement.executeUpdate();
            ResultSet generatedKeys = statement.getGeneratedKeys();

            // Fetched only after executeUpdate succeeds, so an SQL error during execution leaves
            // dataResponse null and the run stops.
            dataResponse = getDataMap(itemTypeKey, adapterData);

            // Outputs are read only when at least one row was inserted and outputs are defined;
            // otherwise the item type's map is returned unchanged.
            if (affectedRows > 0 && command.getOutput() != null && !command.getOutput().isEmpty()) {
                for (Map.Entry<String, InputOutputVariableValue> outputVariable : command.getOutput().entrySet()) {
                    InputOutputVariableValue outputVariableValue = outputVariable.getValue();

                    // Each output whose value is "id" advances the generated-keys cursor once, so
                    // two such outputs read two successive key rows, and get nothing if only one
                    // exists.
                    if (StringUtils.equalsIgnoreCase(outputVariableValue.getValue(), "id")) {
                        if (generatedKeys.next()) {
                            long key = generatedKeys.getLong(1);
                            LOGGER.info("Insert returned autogenerated id {}", key);
                            // The generated key is both the record key and the value, stored under
                            // the output variable's name.
                            dataResponse.addDataEntry(String.valueOf(key),
                                    // recordKey
                                    outputVariable.getKey(), // key
                                    String.valueOf(key)); // value
                        }
                    }
                }
            }

        } catch (SQLException e) {
            LOGGER.error("Error on insert", e);
        }
        return dataResponse;
    }

}
