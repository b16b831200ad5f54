/*
 * Handles console commands with the "cmd:" prefix, and the only subcommand it knows is
 * "run-command". That subcommand works out which command file to run. It uses the event key,
 * resolved through the manager config repos or the execution base path; with no key it joins the
 * event's file location and file name parameters. The wait time and the async flag are read from
 * event parameters after Velocity evaluation, and environment variables are gathered from the
 * event. All of these go to ProcessCommand.executeCommand, whose response is returned.
 */
package com.welvoza.manager.commander.commands.cmd;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.ProcessCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.utils.ManagerConfigUtils;
import com.welvoza.manager.commander.utils.VelocityTools;

import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerConfig;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.utils.ParamUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command class to execute a command file
 *
 */
public class ExecuteCommands extends ManagerCommandBase implements IManagerCommand {
    private static final long   serialVersionUID = 1L;

    /** The Constant LOGGER. */
    private static final Logger LOGGER           = LoggerFactory.getLogger(ExecuteCommands.class);

    @Override
    public Help getHelp() {
        // The help entry and its single snippet both carry a German and an English label; the
        // snippet key matches the subcommand name handled in run.
        Help help = new Help("cmd", "Befehl ausführen", "", "Execute command", "");

        help.addHelpSnippet("run-command", "Befehl ausführen", "", "Execute command", "");

        return help;
    }

    @Override
    public String getCommandPrefix() {
        return "cmd";
    }

    @SuppressWarnings("null")
    @Override
    public CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params, CockpitManagerFeature feature, CockpitListenerEvent event, List<CockpitAdapterDataEntry> incomingDataList, CockpitAdapterDataEntry incomingData, CockpitGenericDataHierarchy incomingDataParent) {
        CockpitManagerConfig managerConfig = ManagerConfigUtils.getCapability(params);
        CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();

        // get event configuration
        boolean debug = event.isDebug();
        // Both values come from the event params under the CommandValues enum names and are null
        // when absent; they are only used when the event has no key.
        String fileLocation = (String) ParamUtils.getParam(event.getParams(), CommandValues.FILELOCATIONABS.name(), null);
        String fileName =  (String) ParamUtils.getParam(event.getParams(), CommandValues.FILENAME.name(), null);
        
        // Each value is run through VelocityTools.evaluate with the event params as context, so a
        // location or name can be built from other parameters.
        fileLocation = VelocityTools.evaluate(fileLocation, null, event.getParams());
        fileName = VelocityTools.evaluate(fileName, null, event.getParams());
        
        String execute = command;

        // remove prefix from command
        execute = StringUtils.replace(execute, getCommandPrefix() + ":", "");
        // Every "cmd:" occurrence is removed and the rest lowercased, so "cmd:Run-Command" matches
        // the "run-command" case.
        execute = execute.toLowerCase();

        if (StringUtils.isNotBlank(execute)) {
            switch (execute) {
                case "run-command":
                    
                    Double waitSecondsUntilFinished = null;
                    try {
                        String waitSecondsUntilFinishedString = (String) ParamUtils.getParam(event.getParams(), "waitSecondsUntilFinished", null);
                        waitSecondsUntilFinishedString = VelocityTools.evaluate(waitSecondsUntilFinishedString, null, event.getParams());
                        // A missing value means 60 seconds, and fractions are allowed: "2.5"
                        // becomes 2.5 s, then 2500 ms when multiplied by 1000 and cast to int for
                        // executeCommand.
                        waitSecondsUntilFinished = (waitSecondsUntilFinishedString == null ? 60 : Double.parseDouble(waitSecondsUntilFinishedString));
                    }
                    catch (NumberFormatException e) {
                        // Any text Double.parseDouble rejects, such as "ten", falls back to the
                        // same 60 second default.
                        LOGGER.error("waitSecondsUntilFinished is not a number  - setting to 60 seconds");
                        waitSecondsUntilFinished = 60.0;
                    }
                    
                    String asyncExecutionString = (String) ParamUtils.getParam(event.getParams(), "asyncExecution", null);
                    asyncExecutionString = VelocityTools.evaluate(asyncExecutionString, null, event.getParams());
                    Boolean asyncExecution = false;
                    // Only "true" or "false" in any case are accepted, and Boolean.valueOf also
                    // ignores case, so "TRUE" gives true; any other text, or no value, leaves
                    // asynchronous execution off.
                    if (StringUtils.equalsIgnoreCase(asyncExecutionString, "true") ||
                        StringUtils.equalsIgnoreCase(asyncExecutionString, "false")) {
                        asyncExecution = Boolean.valueOf(asyncExecutionString);
                    }
                    
                    // ----------------------------------
                    // Command Prepare
                    // ----------------------------------
                    String commandFile=null;
                    String commandKey=event.getKey();
                    
                    ProcessCommand processCommand = new ProcessCommand();
                    // A non-blank event key takes precedence over the file location and name
                    // parameters.
                    if (StringUtils.isNotBlank(commandKey)) {
                        if (managerConfig==null) {
                            // The base path and key are joined with no separator, so any separator
                            // must already end the base path.
                            commandFile=ManagerConfigUtils.getExecutionBasePath(params)+commandKey;
                        } else {
                            commandFile=ManagerConfigUtils.resolveCommand(managerConfig.getRepos(), commandKey);
                        }
                    } else {
                        // With no key, the path is location plus "/" plus name; a null part
                        // becomes the text "null" through string concatenation.
                        commandFile=fileLocation+"/"+fileName;
                    }
                    
                    // ---------------------------
                    // Execution Preparation
                    // ---------------------------
                    Map<String, Object> envParams = prepareAndEvaluateEnvironmentVariables(event);

                     
                    // ---------------------------
                    // Execution
                    // ---------------------------
                    
                    commandResult = processCommand.executeCommand(
                        commandFile, 
                        debug, 
                        envParams, 
                        asyncExecution, 
                        (int)(waitSecondsUntilFinished*1000), 
                        new String[]{});
                    break;
                default:
                    LOGGER.error("{} not known in {}", execute, getCommandPrefix());
                    break;
            }
        }

        // A blank or unknown subcommand returns the initially created empty response.
        return commandResult;
    }

}
