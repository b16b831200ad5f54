/*
 * Runs Excel read and write commands for a listener event. run first turns each step of the event
 * into an ExcelCommandEntry through executeStep, or builds one entry when the event has no steps.
 * It then loads the properties of the event's credentials profile and dispatches on the parsed
 * command: "read" goes to the inherited read routine with an ExcelReader, and "write" goes to the
 * inherited write routine with an ExcelWriter and the incoming data. A ConfigException marks the
 * response as cancelled, and any other command returns the untouched empty response.
 */
package com.welvoza.manager.commander.commands.excel;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.DataStoreCommand;
import com.welvoza.manager.commander.commands.base.IFileDataReader;
import com.welvoza.manager.commander.commands.base.IFileDataWriter;
import com.welvoza.manager.commander.commands.excel.client.ExcelReader;
import com.welvoza.manager.commander.commands.excel.client.ExcelWriter;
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
 * ExcelCommand class.<br/>
 * <br/>
 * defines the standard commands for MS EXCEL Files
 *
 */
public class ExcelCommands extends DataStoreCommand implements IManagerCommand {

	private static final long serialVersionUID = 1L;
	// LOGGER
	private static final Logger LOGGER = LoggerFactory.getLogger(ExcelCommands.class);

	/**
	 * Handed unchanged to the inherited read and write routines; the no-argument constructor
	 * leaves it null.
	 */
	private RestApiClientBase client;

    @Override
    public Help getHelp() {
        return new Help("excel", "Excel Befehle", "", "Excel commands", "");
    }
    
	public ExcelCommands() {
		
	}

	public ExcelCommands(final RestApiClientBase client) {
		this.client = client;
	}

	@Override
	public String getCommandPrefix() {
		return "excel";
	}

	@Override
	public CockpitHttpResponse<CockpitGenericData> run(
		final String command,
		final ConsoleParams params,
		final CockpitManagerFeature feature,
		final CockpitListenerEvent event,
		final List<CockpitAdapterDataEntry> incomingDataList,
		final CockpitAdapterDataEntry incomingData,
		final CockpitGenericDataHierarchy incomingDataParent
	) {

		// response object
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();

		// credentials profile
		final String credentialsProfile = event.getCredentials();

		// create commands list to hold all commands
		final ExcelCommandsList commands = new ExcelCommandsList();

		// load all steps into command structure which shall be executed
		// if no steps found, execute commands with default config
		if(event.getSteps()!=null && !event.getSteps().isEmpty()) {
			// Each step map is passed to executeStep as its additional parameters, so the command
			// list gets one entry per step, in the event's step order.
			for(final Map<String, Object> step : event.getSteps()) {

				executeStep(commands, feature, event, step);
				
			}
		} else {

			// With no steps, a single entry is built from getMergedParams with null in place of
			// the step's additional parameters.
			executeStep(commands, feature, event, null);
			
		}


		// Vars to hold data retrieved from server
		Map<String, String> cockpitProps = null;

		// parse command
		final String cmd = getCommand(command);

		// The command list is already complete at this point, so a failure to load the profile
		// properties below only affects the dispatch, not the entries.
		try {

			// fill cockpit properties for cockpit communication
			cockpitProps = PropertiesHandler.getPropertiesForProfile(params, credentialsProfile);

			// Only "read" and "write" replace the response; any other value leaves the freshly
			// created response, which has no status set here.
			switch (cmd) {
				case "read":
					
					IFileDataReader reader = new ExcelReader();
					// The read path gets no incoming data; it is driven only by the command
					// entries, the properties and the reader.
					response = executeReadCommand(command, this.client, params, feature, event, cockpitProps, commands, reader);

					break;
				case "write":
					
					IFileDataWriter writer = new ExcelWriter();
					// The write path also receives incomingDataList and incomingDataParent, which
					// the writer lays out as worksheet rows.
					response = executeWriteCommand(command, this.client, params, feature, event, cockpitProps, commands, incomingDataList, incomingDataParent, writer);

					break;
				default:
					break;
			}


		} catch (ConfigException e1) {

			// The exception can come from loading the profile properties or from the read or write
			// routine; in the latter case response is still the object created at the start, and
			// it is that object that gets the cancelled status.
			LOGGER.error("Excel Config missing", e1);

			// Set cancelled
			response.setResponseStatus(Status.FAILURE_CANCELLED);

		}

		// Callers get a response even on a configuration error, so they have to check its status
		// rather than expect an exception.
		return response;

	}

	/**
	 * Builds one command entry from the merged parameters of the feature, the event and, when
	 * given, one step, and appends it to commands. The unchecked warning is suppressed because the
	 * parameter values come back as Object and are cast below.
	 */
	@SuppressWarnings("unchecked")
	private void executeStep(final ExcelCommandsList commands, final CockpitManagerFeature feature, final CockpitListenerEvent event, final Map<String, Object> additionalParams) {

		Map<String, Object> step = getMergedParams(feature, event, additionalParams);

		// fill parameters for excel to retrieve the data
		final String worksheet = (String)  ParamUtils.getParam(step, "worksheet", null);
		final String worksheetConfig = (String)  ParamUtils.getParam(step, "worksheetConfig", null);
		// itemType falls back to the worksheet value, so a step that names only a worksheet uses
		// the sheet name as its item type too.
		final String itemType = (String)  ParamUtils.getParam(step, "itemType", worksheet);
		final String itemTypeName = (String)  ParamUtils.getParam(step, "itemTypeName", "Default");
		final String updateConfig = (String)  ParamUtils.getParam(step, "updateConfig", "false");
		final String debug = (String)  ParamUtils.getParam(step, "debug", "false");
		final String title = (String)  ParamUtils.getParam(step, "title", null);
		final String query = (String)  ParamUtils.getParam(step, "query", null);
		final String skipIf = (String)  ParamUtils.getParam(step, "skipIf", null);
		final String file = (String)  ParamUtils.getParam(step, "file", null);
		final String uniqueValueExpr = (String)  ParamUtils.getParam(step, "uniqueValueExpr", null);
		// The numeric parameters are cast to Double, so they must arrive as Double objects.
		// intValue below then truncates, for example a headerRow of 2.7 becomes row 2.
		final Double idCol = (Double) ParamUtils.getParam(step, "idCol", 0.0);
		final Double headerRow = (Double) ParamUtils.getParam(step, "headerRow", 0.0);
		final Double firstDataRow = (Double) ParamUtils.getParam(step, "firstDataRow", 1.0);
		final Double firstCol = (Double) ParamUtils.getParam(step, "firstCol", (double) 0);

		final InputVariable input = processVariables(step, "input", null);
		final InputVariable output = processVariables(step, "output", null);
		
		final ExcelCommandEntry commandEntry = new ExcelCommandEntry();

		commandEntry.setFile(file);
		commandEntry.setWorksheetName(worksheet);
		commandEntry.setWorksheetNameConfig(worksheetConfig);
		commandEntry.setItemType(itemType);
		commandEntry.setQuery(query);
		commandEntry.setItemTypeName(itemTypeName);
		commandEntry.setTitle(title);
		commandEntry.setIdCol(idCol.intValue());
		commandEntry.setHeaderRow(headerRow.intValue());
		commandEntry.setFirstDataRow(firstDataRow.intValue());
		commandEntry.setFirstCol(firstCol.intValue());
		commandEntry.setSkipIf(skipIf);
		commandEntry.setUniqueValueExpr(uniqueValueExpr);
		commandEntry.setInput(input);
		commandEntry.setOutput(output);
		// Both flags are parsed with Boolean.valueOf, so only the text "true" in any letter case
		// gives true; "yes" or "1" give false.
		commandEntry.setDebug(Boolean.valueOf(debug));
		commandEntry.setUpdateConfig(Boolean.valueOf(updateConfig));

		// add commands to command list
		commands.add(commandEntry);
		
	}

}
