/*
 * Runs R scripts for the r command group. run strips the r: prefix from the command, loads the
 * properties for the event's credentials profile and, for the execute sub-command, runs each event
 * step in order through executeStep. It stops at the first step whose response is not successful.
 * executeStep builds R code that switches to the step's projectlocation and sources its
 * projectfile, then starts an R process through RCaller, using a fixed Rscript path on macOS. One
 * response object is threaded through every step, so the value returned is the one from the last
 * step run.
 */
package com.welvoza.manager.commander.commands.r;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.commands.rpa.RpaCommands;
import com.welvoza.manager.commander.model.rpa.RpaCommandsList;
import com.welvoza.manager.commander.utils.ManagerConfigUtils;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.welvoza.manager.commander.utils.VelocityTools;
import com.github.rcaller.rstuff.FailurePolicy;
import com.github.rcaller.rstuff.RCaller;
import com.github.rcaller.rstuff.RCallerOptions;
import com.github.rcaller.rstuff.RCode;
import com.github.rcaller.rstuff.RProcessStartUpOptions;
import com.github.rcaller.util.Globals;

import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataEntry;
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

public class RCommands extends ManagerCommandBase implements IManagerCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(RpaCommands.class);


    @Override
    public Help getHelp() {
        Help help = new Help("r","R","","Rn","");    
        help.addHelpSnippet("run","R Berechnung ausführen","","Run R calculation","");
        return help;
    }


    @Override
    public String getCommandPrefix() {
        return "r";
    }


    @Override
    public CockpitHttpResponse<CockpitGenericData> run(final String command, final ConsoleParams params, final CockpitManagerFeature feature, final CockpitListenerEvent event, final List<CockpitAdapterDataEntry> incomingDataList, final CockpitAdapterDataEntry incomingData, final CockpitGenericDataHierarchy incomingDataParent) {

        ManagerConfigUtils.getCapability(params);


        CockpitHttpResponse<CockpitGenericData> commandResult 
            = new CockpitHttpResponse<CockpitGenericData>();


        LOGGER.info("R run: {}",command);

        String fileLocation = (String) ParamUtils.getParam(event.getParams(),"filelocation", (String) null);
        String fileName = (String) ParamUtils.getParam(event.getParams(),"filename", (String) null);
        // Each value is rendered as a Velocity template with the event parameters as its context,
        // so a parameter may refer to other parameters.
        fileLocation = VelocityTools.evaluate(fileLocation, null, event.getParams());
        fileName = VelocityTools.evaluate(fileName, null, event.getParams());

        String execute = command;

        // Example: r:Execute becomes Execute and then execute, so sub-command matching ignores
        // case; a command without the prefix is only lowercased.
        execute = StringUtils.replace(execute, getCommandPrefix()+":", "");
        execute = execute.toLowerCase();

        Map<String,String> cockpitProps = null;
        String credentialsProfile = event.getCredentials();
        try {
            // If this lookup throws, the error is logged and cockpitProps stays null; the steps
            // still run, because executeStep here does not read the properties.
            cockpitProps = PropertiesHandler.getPropertiesForProfile(params, credentialsProfile);
        } catch (ConfigException e1) {
            LOGGER.error("RPA entries in config", e1);
        }

        // A blank sub-command, or any name other than execute, skips the work and returns the
        // fresh response with no result set.
        if(StringUtils.isNotBlank(execute))switch (execute) {
            case "execute":

                // A single RpaCommandsList is passed to every step, and executeStep does not read
                // it.
                RpaCommandsList commands = new RpaCommandsList();

                // event.getSteps() is iterated directly, so it must not be null.
                for (Map<String, Object> step : event.getSteps()) {

                    commandResult = executeStep(commandResult, cockpitProps, step, commands, event);
                    if(!commandResult.isSuccess()){
                        LOGGER.error("R run failed");
                        return commandResult;
                    }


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

        processVariables(step, "input", null);
        processVariables(step, "output", null);

        RCode code = RCode.create();
        // projectlocation is placed inside single quotes in the generated R source, so the path
        // must not contain a single quote; a null value becomes the text null.
        code.addRCode("setwd('" + projectlocation + "')");
        code.R_source(projectfile);
        
        RCallerOptions options = null;
        // On macOS, R is started from a fixed Homebrew Rscript path with the Linux R settings, one
        // retry and the given numeric options. On other systems RCaller's default options locate
        // R.
        if(SystemUtils.IS_OS_MAC) {
            String macExecutable = "/opt/homebrew/bin/RScript";
            options = RCallerOptions.create(macExecutable, Globals.R_Linux, FailurePolicy.RETRY_1, 3000L, 100L,
                    RProcessStartUpOptions.create());
        }else {
            options = RCallerOptions.create();
        }
        RCaller caller = RCaller.create(code, options);
        // runOnly executes the script without reading any values back from R.
        caller.runOnly();
        double result = 0;

        CockpitGenericData genericData = new CockpitGenericData();
        
        CockpitGenericDataEntry errorResultEntry = new CockpitGenericDataEntry();
        errorResultEntry.setKey("rResult");
        errorResultEntry.setValue(result);

        genericData.addDataEntry(errorResultEntry);
        // SUCCESS is set whenever runOnly returns normally, so the success check in run passes for
        // every step that gets this far.
        commandResult.setResult(genericData, Status.SUCCESS);
        return commandResult;
    }
}
