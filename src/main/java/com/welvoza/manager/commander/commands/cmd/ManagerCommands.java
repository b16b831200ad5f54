/*
 * Handles console commands with the "manager:" prefix, and the only subcommand it knows is
 * "trigger". A trigger looks up the configured folder watcher whose key matches the event's "key"
 * parameter. It then calls ManagerEventProcessor.processFiles on that watcher's location, passing
 * the event's "event" parameter and the processor's ignore list. It reports success once
 * processing returns, or an error when no watcher matches.
 */
package com.welvoza.manager.commander.commands.cmd;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.utils.ManagerConfigUtils;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;

import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerConfig;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.adapter.facade.model.manager.CockpitManagerFolderListener;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.logging.model.Status;
import io.promind.utils.ParamUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager commands, e.g. triggering a configured folder watcher
 *
 */
public class ManagerCommands extends ManagerCommandBase implements IManagerCommand {
    private static final long   serialVersionUID = 1L;

    /** The Constant LOGGER. */
    private static final Logger LOGGER           = LoggerFactory.getLogger(ManagerCommands.class);

    @Override
    public Help getHelp() {
        // No help is provided for this command group.
        return null;
    }

    @Override
    public String getCommandPrefix() {
        return "manager";
    }

    @SuppressWarnings("null")
    @Override
    public CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params, CockpitManagerFeature feature, CockpitListenerEvent event, List<CockpitAdapterDataEntry> incomingDataList, CockpitAdapterDataEntry incomingData, CockpitGenericDataHierarchy incomingDataParent) {
        CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();

        String execute = command;

        // remove prefix from command
        execute = StringUtils.replace(execute, getCommandPrefix() + ":", "");
        // Removing the prefix and lowercasing lets "manager:TRIGGER" reach the "trigger" case.
        execute = execute.toLowerCase();

        if (StringUtils.isNotBlank(execute)) {
            switch (execute) {
                case "trigger":
                    response = runTrigger(params, event);
                    break;
                default:
                    LOGGER.error("{} not known in {}", execute, getCommandPrefix());
                    break;
            }
        }

        // A blank or unknown subcommand returns an empty response with no status set.
        return response;
    }

    private CockpitHttpResponse<CockpitGenericData> runTrigger(ConsoleParams params, CockpitListenerEvent event) {

        CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
        // The ignore list comes from ManagerEventProcessor and is passed on unchanged to
        // processFiles.
        List<String> ignoreFiles = ManagerEventProcessor.getIgnoreFiles();

        // The "key" parameter picks the watcher, and the "event" parameter is handed to
        // processFiles as the triggering event name.
        String triggerKey = (String) ParamUtils.getParam(event.getParams(), "key", null);
        String triggerEvent = (String) ParamUtils.getParam(event.getParams(), "event", null);

        CockpitManagerFolderListener folderListener = null;
        Path location = null;

        CockpitManagerConfig capability = ManagerConfigUtils.getCapability(params);

        // With no manager config or no watchers map, the lookup is skipped and the no-watcher
        // error below is returned.
        if (capability != null) {
            if (capability.getWatchers() != null) {
                for (Map.Entry<String, CockpitManagerFolderListener> watcher : capability.getWatchers().entrySet()) {
                    // Keys compare ignoring case, and the loop stops at the first match in the
                    // map's iteration order.
                    if (StringUtils.equalsIgnoreCase(watcher.getKey(), triggerKey)) {
                        folderListener = watcher.getValue();
                        location = Paths.get(watcher.getValue().getLocation());
                        break;
                    }
                }
            }
        }

        // Covers a missing config, an empty watchers map and a key that matches nothing, including
        // a null key.
        if (folderListener == null) {
            response.setError("No watcher " + triggerKey);
            return response;
        }
        ManagerEventProcessor.processFiles(location, folderListener, triggerEvent, params, ignoreFiles);
        // Success is set only after processFiles returns without throwing.
        response.setResponseStatus(Status.SUCCESS);

        return response;
    }
}
