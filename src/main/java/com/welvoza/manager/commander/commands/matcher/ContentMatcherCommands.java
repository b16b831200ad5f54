/*
 * Exposes a console command group under the prefix contentmatcher, with match-text as its only
 * named sub-command. run extracts the sub-command through the base class's getCommand and switches
 * on it.
 */
package com.welvoza.manager.commander.commands.matcher;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.commands.matcher.tools.ContentScoreMatcher;

import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;

import java.util.List;

public class ContentMatcherCommands extends ManagerCommandBase implements IManagerCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Returns no help entry, whereas the other command groups here build a Help object with German
     * and English texts.
     */
    @Override
    public Help getHelp() {
        return null;
    }

    @Override
    public String getCommandPrefix() {
        return "contentmatcher";
    }

    @Override
    public CockpitHttpResponse<CockpitGenericData> run(final String command, final ConsoleParams params, final CockpitManagerFeature feature, final CockpitListenerEvent event, final List<CockpitAdapterDataEntry> incomingDataList, final CockpitAdapterDataEntry incomingData, final CockpitGenericDataHierarchy incomingDataParent) {
        // Nothing sets a result or status on this response, so every sub-command, known or
        // unknown, returns it in its initial state.
        CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<CockpitGenericData>();
        String cmd = getCommand(command);
        // A switch on a String throws NullPointerException if getCommand yields null. Unknown
        // sub-commands fall through to default without any error being reported.
        switch (cmd) {
            case "match-text":
                new ContentScoreMatcher();
                break;

            default:
                break;
        }
        return response;
    }

}
