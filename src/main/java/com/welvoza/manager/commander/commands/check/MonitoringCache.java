package com.welvoza.manager.commander.commands.check;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.utils.ClientUtils;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.http.RestApiClientBase;
import io.promind.logging.ILogEntry;
import io.promind.logging.model.LogEntryType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The latest status of each monitored key, sent to the Cockpit server as sensor data.
 */
public class MonitoringCache {

	private static final Logger LOGGER = LoggerFactory.getLogger(MonitoringCache.class);

	private static final Map<String, ILogEntry> LATEST = new ConcurrentHashMap<>();

	/** Keeps the entry as the latest of its key and posts it to the audit log of the Cockpit server. */
	public static CockpitHttpResponse<String> logStatus(LogEntryType type, ConsoleParams params, RestApiClientBase client, String key, ILogEntry entry) {
		entry.setLogEntryType(type);
		entry.setWorkerId(params.getConfigWorker());
		LATEST.put(key, entry);
		RestApiClientBase cockpit = client != null ? client : ClientUtils.getClient(params, null, null);
		CockpitHttpResponse<String> response = cockpit.getClient().postJson("auditlog/log/add", GsonCockpit.createDefault().toJson(entry));
		if (!response.isSuccess()) {
			LOGGER.warn("Status {} could not be sent: {}", key, response.getStatusText());
		}
		return response;
	}

	/** Each entry of the map under its key. */
	public static void logStatus(LogEntryType type, ConsoleParams params, RestApiClientBase client, Map<String, ILogEntry> entries) {
		for (Map.Entry<String, ILogEntry> entry : entries.entrySet()) {
			logStatus(type, params, client, entry.getKey(), entry.getValue());
		}
	}

	/** The latest entry of the key, or null. */
	public static ILogEntry getLatest(String key) {
		return LATEST.get(key);
	}
}
