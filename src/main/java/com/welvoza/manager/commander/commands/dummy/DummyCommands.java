/*
 * Echoes the single incoming data entry back as generic data under the command prefix "dummy": run
 * copies every key and value of incomingData into a new CockpitGenericData and returns it as a
 * successful response with the message "Data was converted". The command string, params, feature,
 * event, data list and parent arguments are not read, so every command name behaves the same way.
 */
package com.welvoza.manager.commander.commands.dummy;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;

import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;

import java.util.List;
import java.util.Map;

public class DummyCommands implements IManagerCommand {

	@Override
	public Help getHelp() {
		return null;
	}

	@Override
	public String getCommandPrefix() {
		return "dummy";
	}
	
	@Override
	public Map<String, String> getPropertiesForProfile() {
		return null;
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

		CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();
		CockpitGenericData result = new CockpitGenericData();
		
		// incomingData must not be null. Keys are copied in the entry's own iteration order, and
		// an empty entry still produces a successful response with empty data.
		for(Map.Entry<String, Object> dataEntry : incomingData.entrySet()){
			result.addDataEntry(dataEntry.getKey(), dataEntry.getValue());
		}
		commandResult.setSuccess(result, "Data was converted");
		
		return commandResult;
	}

}
