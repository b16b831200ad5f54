/*
 * Logs the entry locally, then builds an ordered map of the audit fields and posts it as JSON to
 * auditlog/log/add through a client built from the worker's own connection params. A failed post
 * is only logged as a warning, and the response is returned for the caller to inspect.
 */
package com.welvoza.manager.commander.utils;

import com.welvoza.manager.commander.ConsoleParams;

import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.logging.model.Audience;
import io.promind.logging.model.Severity;
import io.promind.logging.model.Status;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes an audit log entry to the Cockpit server and to the log.
 */
public class LogUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogUtils.class);

	public static CockpitHttpResponse<String> logEvent(ConsoleParams params, Audience audience, String operation, Severity severity,
			Status status, String code, String message, String details, Map<String, Object> messageParams) {
		// Logged before the post, so the entry reaches the local log even when the server call
		// fails.
		LOGGER.info("{} {}: {} {}", severity, code, message, messageParams);

		Map<String, Object> logEntry = new LinkedHashMap<>();
		logEntry.put("audience", audience);
		logEntry.put("operation", operation);
		logEntry.put("severity", severity);
		// The entry keys differ from the parameter names: status is sent as operationStatus and
		// message as title.
		logEntry.put("operationStatus", status);
		logEntry.put("code", code);
		logEntry.put("title", message);
		logEntry.put("details", details);
		logEntry.put("workerId", params.getConfigWorker());
		logEntry.put("params", messageParams);

		CockpitHttpResponse<String> response = ClientUtils.getCockpitClient(params).postJson("auditlog/log/add", logEntry);
		if (!response.isSuccess()) {
			LOGGER.warn("Audit log entry {} could not be sent: {}", code, response.getStatusText());
		}
		return response;
	}
}
