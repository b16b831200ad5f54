package com.welvoza.manager.commander.model.managerdbcommands.messages;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.cockpit.CockpitCommands;
import com.welvoza.manager.commander.utils.ClientUtils;
import com.google.gson.Gson;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitGenericData;

import java.util.Map;

/**
 * Sends message signals to the processes of the Cockpit server.
 */
public class MessageSignalHelper {

	/** Posts the message signal of that name with the body, with the event's credentials. */
	public static CockpitHttpResponse<CockpitGenericData> sendMessageSignal(String signalName, Map<String, Object> body, ConsoleParams params,
			CockpitListenerEvent event) {
		Gson gson = GsonCockpit.createDefault();
		CockpitListenerEvent signalEvent = gson.fromJson(gson.toJson(event), CockpitListenerEvent.class);
		signalEvent.addParam("signalType", "message");
		signalEvent.addParam("signalName", signalName);
		return new CockpitCommands(ClientUtils.getClient(params, event.getCredentials(), null)).signalProcess(params, signalEvent, body);
	}
}
