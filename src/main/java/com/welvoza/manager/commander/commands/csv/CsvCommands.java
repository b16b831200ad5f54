/*
 * Turns CSV-related event configuration into a list of ExcelCommandEntry objects. It builds one
 * entry per event step, or a single entry from the feature and event parameters alone when there
 * are no steps. It then loads the properties for the event's credentials profile. The command
 * list, those properties and a new CsvReader go to the inherited executeReadCommand, whose
 * response becomes the result. A ConfigException is logged and reported as a cancelled failure
 * instead.
 */
package com.welvoza.manager.commander.commands.csv;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.DataStoreCommand;
import com.welvoza.manager.commander.commands.base.IFileDataReader;
import com.welvoza.manager.commander.commands.csv.reader.CsvReader;
import com.welvoza.manager.commander.model.InputVariable;
import com.welvoza.manager.commander.model.excelcommands.ExcelCommandEntry;
import com.welvoza.manager.commander.model.excelcommands.ExcelCommandsList;
import com.welvoza.manager.commander.utils.PropertiesHandler;

import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.RestApiClientBase;
import io.promind.communication.http.exception.ConfigException;
import io.promind.logging.model.Status;
import io.promind.utils.ParamUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads CSV data and processes it according to the configured steps.
 *
 */
public class CsvCommands extends DataStoreCommand implements IManagerCommand {

    /** The Constant serialVersionUID. */
    private static final long       serialVersionUID = 1L;

    /** The Constant LOGGER. */
    private static final Logger     LOGGER           = LoggerFactory.getLogger(CsvCommands.class);

    /** The client. */
    private RestApiClientBase       client;

    /* (non-Javadoc)
     * @see com.welvoza.manager.commander.commands.IManagerCommand#getHelp()
     */
    @Override
    public Help getHelp() {
        // The help entry has German and English labels but no snippets.
        return new Help("csv", "CSV Befehle", "", "CSV commands", "");
    }

    /**
     * Instantiates new csv commands.
     */
    public CsvCommands() {

    }

    /**
     * Instantiates new csv commands.
     *
     * @param client
     *            the client
     */
    public CsvCommands(RestApiClientBase client) {
        // The client is passed unchanged to executeReadCommand; the no-argument constructor leaves
        // it null.
        this.client = client;
    }

    /* (non-Javadoc)
     * @see com.welvoza.manager.commander.commands.IManagerCommand#getCommandPrefix()
     */

    @Override
    public String getCommandPrefix() {
        return "csv";
    }

    /* (non-Javadoc)
     * @see com.welvoza.manager.commander.commands.IManagerCommand#run(java.lang.String, com.welvoza.manager.commander.ConsoleParams, io.promind.adapter.facade.model.manager.CockpitManagerFeature, io.promind.adapter.facade.model.manager.CockpitListenerEvent, java.util.List, io.promind.communication.facade.data.CockpitAdapterDataEntry, io.promind.communication.facade.data.CockpitGenericDataHierarchy) */
    @Override
    public CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params, CockpitManagerFeature feature, CockpitListenerEvent event, List<CockpitAdapterDataEntry> incomingDataList, CockpitAdapterDataEntry incomingData, CockpitGenericDataHierarchy incomingDataParent) {
        // Stays the returned response only when a ConfigException stops execution; then it carries
        // FAILURE_CANCELLED.
        CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();

        // get credentials from event
        String credentialsProfile = event.getCredentials();

        // setup the commands array based on feature or event (if steps are there)
        ExcelCommandsList commands = new ExcelCommandsList();
        // Each step map adds one entry, in step order, so three steps produce three entries
        // processed by one read command.
        if (event.getSteps() != null && !event.getSteps().isEmpty()) {
            for (Map<String, Object> step : event.getSteps()) {
                executeStep(commands, feature, event, step);
            }
        } else {
            // Passing null as the step lets the entry come purely from the merged feature and
            // event parameters.
            executeStep(commands, feature, event, null);
        }

        // run command
        Map<String, String> cockpitProps = null;
        try {
            IFileDataReader reader = new CsvReader();
            // The properties are looked up for the credentials profile named on the event; if this
            // throws ConfigException, executeReadCommand is never called.
            cockpitProps = PropertiesHandler.getPropertiesForProfile(params, credentialsProfile);
            response = executeReadCommand(command, client, params, feature, event, cockpitProps, commands, reader);
        } catch (ConfigException e1) {
            LOGGER.error("Excel Config missing", e1);
            response.setResponseStatus(Status.FAILURE_CANCELLED);
        }

        return response;
    }

    /**
     * Execute a single step, consisting of a excel/csv command
     *
     * @param commands
     *            - the existing commands array
     * @param feature
     *            - the feature
     * @param event
     *            - the event
     * @param additionalParams
     *            the additional params
     */
    private void executeStep(
        ExcelCommandsList commands,
        CockpitManagerFeature feature,
        CockpitListenerEvent event,
        Map<String, Object> additionalParams) {

        // The feature, event and step maps are merged by getMergedParams, and every setting below
        // is read from that one merged map.
        Map<String, Object> step = getMergedParams(feature, event, additionalParams);

        // get basic config parameters
        String worksheet = (String) ParamUtils.getParam(step, "worksheet", null);
        String worksheetConfig = (String) ParamUtils.getParam(step, "worksheetConfig", null);
        // Without an explicit itemType, the worksheet name is reused, and it may itself be null.
        String itemType = (String) ParamUtils.getParam(step, "itemType", worksheet);
        String itemTypeName = (String) ParamUtils.getParam(step, "itemTypeName", "Default");
        // These flags are read as strings, so the merged map must hold text such as "true", not a
        // Boolean, or the cast fails.
        String updateConfig = (String) ParamUtils.getParam(step, "updateConfig", "false");
        String debug = (String) ParamUtils.getParam(step, "debug", "false");
        String title = (String) ParamUtils.getParam(step, "title", null);
        String query = (String) ParamUtils.getParam(step, "query", null);
        String skipIf = (String) ParamUtils.getParam(step, "skipIf", null);
        String uniqueValueExpr = (String) ParamUtils.getParam(step, "uniqueValueExpr", null);
        // Numeric settings must be stored as Double, as JSON parsers usually produce; an Integer
        // in the map makes the cast throw ClassCastException.
        Double idCol = (Double) ParamUtils.getParam(step, "idCol", 0d);
        Double headerRow = (Double) ParamUtils.getParam(step, "headerRow", 0d);
        // By default the header is row 0 and data starts at row 1; idCol and firstCol default to
        // 0.
        Double firstDataRow = (Double) ParamUtils.getParam(step, "firstDataRow", 1d);
        Double firstCol = (Double) ParamUtils.getParam(step, "firstCol", 0d);
        // The "input" and "output" settings go through processVariables into InputVariable
        // objects, with null as the default.
        InputVariable input = processVariables(step, "input", null);
        InputVariable output = processVariables(step, "output", null);
        ExcelCommandEntry commandEntry;

        commandEntry = new ExcelCommandEntry();
        commandEntry.setWorksheetName(worksheet);
        commandEntry.setWorksheetNameConfig(worksheetConfig);
        commandEntry.setItemType(itemType);
        commandEntry.setQuery(query);
        commandEntry.setItemTypeName(itemTypeName);
        commandEntry.setTitle(title);
        // intValue truncates, so a configured 2.9 becomes column 2.
        commandEntry.setIdCol(idCol.intValue());
        commandEntry.setHeaderRow(headerRow.intValue());
        commandEntry.setFirstDataRow(firstDataRow.intValue());
        commandEntry.setFirstCol(firstCol.intValue());
        commandEntry.setSkipIf(skipIf);
        commandEntry.setUniqueValueExpr(uniqueValueExpr);
        commandEntry.setInput(input);
        commandEntry.setOutput(output);
        // Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" turns debug
        // off.
        commandEntry.setDebug(Boolean.valueOf(debug));
        commandEntry.setUpdateConfig(Boolean.valueOf(updateConfig));
        // Entries are appended, so the list keeps the order in which run handled the steps.
        commands.add(commandEntry);

    }

}
