/*
 * Drives UiPath robot runs for the rpa command group. run lowercases the command after removing
 * the rpa: prefix and loads the properties for the event's credentials profile, cancelling with
 * FAILURE_CANCELLED if they cannot be read. For uipath-run, each event step is passed in order to
 * executeStep. executeStep resolves the step's input variables, serialises them as JSON and
 * launches UIrobot.exe from the configured basePath through ProcessCommand. The loop stops at the
 * first unsuccessful step, and the response from the last step executed is returned.
 */
package com.welvoza.manager.commander.commands.rpa;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.ProcessCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.model.InputOutputVariableValue;
import com.welvoza.manager.commander.model.InputVariable;
import com.welvoza.manager.commander.model.rpa.RpaCommand;
import com.welvoza.manager.commander.model.rpa.RpaCommandsList;
import com.welvoza.manager.commander.utils.ManagerConfigUtils;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.welvoza.manager.commander.utils.VelocityTools;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.exception.ConfigException;
import io.promind.logging.model.Status;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpaCommands extends ManagerCommandBase implements IManagerCommand {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(RpaCommands.class);


    @Override
    public Help getHelp() {
        Help help = new Help("rpa","Process Automation","","Process Automation","");    
        help.addHelpSnippet("run","RPA Skript ausführen","","Run RPA script","");
        return help;
    }


    @Override
    public String getCommandPrefix() {
        return "rpa";
    }


    @Override
    public CockpitHttpResponse<CockpitGenericData> run(final String command, final ConsoleParams params, final CockpitManagerFeature feature, final CockpitListenerEvent event, final List<CockpitAdapterDataEntry> incomingDataList, final CockpitAdapterDataEntry incomingData, final CockpitGenericDataHierarchy incomingDataParent) {

        ManagerConfigUtils.getCapability(params);


        CockpitHttpResponse<CockpitGenericData> commandResult 
            = new CockpitHttpResponse<CockpitGenericData>();


        LOGGER.info("RPA run: {}",command);

        String fileLocation = (String) ParamUtils.getParam(event.getParams(),"filelocation", (String) null);
        String fileName = (String) ParamUtils.getParam(event.getParams(),"filename", (String) null);
        fileLocation = VelocityTools.evaluate(fileLocation, null, event.getParams());
        fileName = VelocityTools.evaluate(fileName, null, event.getParams());

        String execute = command;

        execute = StringUtils.replace(execute, getCommandPrefix()+":", "");
        execute = execute.toLowerCase();

        Map<String,String> cockpitProps = null;
        String credentialsProfile = event.getCredentials();
        try {
            cockpitProps = PropertiesHandler.getPropertiesForProfile(params, credentialsProfile);
        } catch (ConfigException e1) {
            LOGGER.error("RPA entries in config", e1);
            // Unlike the r group, a configuration error here ends the call before any step runs.
            commandResult.setResponseStatus(Status.FAILURE_CANCELLED);
            return commandResult;
        }

        // Only uipath-run does any work; any other sub-command, or a blank one, returns the new
        // response without setting a status here.
        if(StringUtils.isNotBlank(execute))switch (execute) {
            case "uipath-run":

                RpaCommandsList commands = new RpaCommandsList();

                for (Map<String, Object> step : event.getSteps()) {

                    // A fresh RpaCommandsList is created for each step, replacing the one made
                    // before the loop.
                    commands = new RpaCommandsList();

                    commandResult 
                        = executeStep(commandResult,
                                cockpitProps,
                                step,
                                commands,
                                event);
                    
                    // Returns the failing step's response at once, so the later steps and the
                    // platform check below are skipped.
                    if(!commandResult.isSuccess()){
                        LOGGER.error("UIpath run failed");
                        return commandResult;
                    }
                }
                
                // The platform check runs only after all the steps have executed, so on other
                // systems the steps are still attempted and only an error line is logged.
                if(SystemUtils.IS_OS_WINDOWS) {
                    
                }else {
                    LOGGER.error("UIPath run is only available on Windows");
                }
                
                break;

            default:
                break;
        }
        

        return commandResult;
    }

    private CockpitHttpResponse<CockpitGenericData> executeStep(
            CockpitHttpResponse<CockpitGenericData> commandResult, 
            Map<String, String> cockpitProps, 
            Map<String, Object> step, 
            RpaCommandsList commands,
            CockpitListenerEvent event) {

        String projectlocation = (String) ParamUtils.getParam(step, "projectlocation", (String) null);
        String projectfile = (String) ParamUtils.getParam(step, "projectfile", (String) null);

        // Reads the step's input and output sections through the base class; input may be null, as
        // the check below allows.
        InputVariable input = processVariables(step, "input", null);
        InputVariable output = processVariables(step, "output", null);

        RpaCommand commandEntry = new RpaCommand();
        commandEntry.setProjectlocation(projectlocation);
        commandEntry.setProjectfile(projectfile);
        commandEntry.setInput(input);
        commandEntry.setOutput(output);

        // basePath defaults to the empty string, which gives the relative command \UIrobot.exe;
        // the backslash separator assumes a Windows path.
        String rpaBasePath = (String) ParamUtils.getParam(cockpitProps, "basePath", "");
        String commandFile = rpaBasePath +"\\UIrobot.exe";
        
        // A HashMap gives no fixed key order, so the order of entries in the JSON can vary between
        // runs.
        Map<String,String> inputMap = Maps.newHashMap();
        
        if(input != null && !input.isEmpty()) {
            for (Map.Entry<String, InputOutputVariableValue> var : input.entrySet()) {
                String value = var.getValue().getValue();
                // Only values containing $ are rendered as Velocity templates against the event
                // parameters; other values are copied as they are. Both branches store the result
                // under the variable's key.
                if(StringUtils.contains(value, "$")) {
                    Map<String, Object> params = event.getParams();
                    value = VelocityTools.evaluate(value, null, params);
                    inputMap.put(var.getKey(),value);
                }else {
                    inputMap.put(var.getKey(),value);
                }
            }
        }
        
        Gson gson = new Gson();
        String inputJson = gson.toJson(inputMap);
        // Every double quote becomes a single quote, so {"a":"b"} is passed as {'a':'b'}; double
        // quotes inside values are changed as well.
        inputJson = StringUtils.replace(inputJson, "\"", "\'" );
        LOGGER.info("UIpath called with params:\n{}",inputJson);
        
        ProcessCommand processCommand = new ProcessCommand();
        
        
        // The robot gets -file with projectlocation/projectfile and -input with the quoted JSON.
        // The ProcessCommand response becomes this step's result, and run checks that result for
        // success.
        commandResult = processCommand.executeCommand(commandFile, null, "-file",projectlocation +"/"+projectfile,"-input",inputJson);
        LOGGER.info("Command result:\n{}",commandResult);
        
        
        return commandResult;
    }

}
