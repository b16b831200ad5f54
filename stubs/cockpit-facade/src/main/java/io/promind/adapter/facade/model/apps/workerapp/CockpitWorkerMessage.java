/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.apps.workerapp;

import java.util.LinkedHashMap;
import java.util.Map;

/** A websocket message between the Cockpit server and a worker. */
public class CockpitWorkerMessage {

	private String messageId;
	private Map<String, Object> params;
	private CockpitRemoteWorkerRequestDefinition remoteWorkerRequestDefinition;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void addParam(String key, Object value) {
		if (params == null) {
			params = new LinkedHashMap<>();
		}
		params.put(key, value);
	}

	public CockpitRemoteWorkerRequestDefinition getRemoteWorkerRequestDefinition() {
		return remoteWorkerRequestDefinition;
	}

	public void setRemoteWorkerRequestDefinition(CockpitRemoteWorkerRequestDefinition remoteWorkerRequestDefinition) {
		this.remoteWorkerRequestDefinition = remoteWorkerRequestDefinition;
	}
}
