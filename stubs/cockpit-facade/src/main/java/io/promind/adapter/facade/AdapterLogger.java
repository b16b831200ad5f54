/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade;

import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.logging.ILogEntry;
import io.promind.logging.model.Audience;
import io.promind.logging.model.LogEntry;
import io.promind.logging.model.Operation;
import io.promind.logging.model.Severity;
import io.promind.logging.model.Status;

import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.http.CockpitHttpClient;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log entries of an adapter run: written to the log, and posted as JSON to the context's external
 * logging URL (with its params as headers) when one is set.
 */
public class AdapterLogger {

	private static final Logger LOGGER = LoggerFactory.getLogger(AdapterLogger.class);

	public static ILogEntry start(ApplicationContext context, Logger logger, String message) {
		ILogEntry entry = new LogEntry(null);
		entry.setItemIdentifier(UUID.randomUUID().toString());
		entry.setTitle(message);
		logger.info(message);
		send(context, entry);
		return entry;
	}

	public static ILogEntry logEnterMethod(ILogEntry parent, ApplicationContext context, String method) {
		return log(parent, context, null, null, Severity.INFO, null, UUID.randomUUID().toString(), "Enter method: " + method);
	}

	public static ILogEntry log(ILogEntry parent, ApplicationContext context, Severity severity, Operation operation, Status status, String message) {
		return log(parent, context, operation, status, severity, null, UUID.randomUUID().toString(), message);
	}

	public static ILogEntry log(ILogEntry parent, ApplicationContext context, Operation operation, Status status, Severity severity,
			Audience audience, String itemIdentifier, String message) {
		ILogEntry entry = new LogEntry(parent);
		entry.setOperation(operation);
		entry.setOperationStatus(status);
		entry.setSeverity(severity != null ? severity : Severity.INFO);
		entry.setAudience(audience);
		entry.setItemIdentifier(itemIdentifier);
		entry.setMessage(message);
		LOGGER.info(message);
		send(context, entry);
		return entry;
	}

	public static ILogEntry exception(ILogEntry parent, ApplicationContext context, Operation operation, Audience audience,
			String itemIdentifier, String message, Exception exception) {
		ILogEntry entry = log(parent, context, operation, Status.FAILURE_CANCELLED, Severity.ERROR, audience, itemIdentifier,
				exception == null ? message : message + ": " + exception);
		LOGGER.error(message, exception);
		return entry;
	}

	private static void send(ApplicationContext context, ILogEntry entry) {
		if (context == null || StringUtils.isBlank(context.getExtLogging())) {
			return;
		}
		CockpitHttpResponse<String> response = CockpitHttpClient.postTo(context.getExtLogging(), GsonCockpit.createDefault().toJson(entry),
				context.getExtLoggingParams());
		if (!response.isSuccess()) {
			LOGGER.warn("Log entry could not be sent to {}: {}", context.getExtLogging(), response.getStatusText());
		}
	}
}
