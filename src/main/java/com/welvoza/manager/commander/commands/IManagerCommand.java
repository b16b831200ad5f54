package com.welvoza.manager.commander.commands;

import com.welvoza.manager.commander.ConsoleParams;

import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A command module: runs the commands "prefix:name" of its prefix.
 */
public interface IManagerCommand extends Serializable {

	Help getHelp();

	/** The text before the ":" of the commands this module runs; null for a helper that is not registered. */
	String getCommandPrefix();

	Map<String, String> getPropertiesForProfile();

	/** Runs the whole command string ("prefix:name") with the event and the incoming records. */
	CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params, CockpitManagerFeature feature,
			CockpitListenerEvent event, List<CockpitAdapterDataEntry> incomingDataList, CockpitAdapterDataEntry incomingData,
			CockpitGenericDataHierarchy incomingDataParent);
}
