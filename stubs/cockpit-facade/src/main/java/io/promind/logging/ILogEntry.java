/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.logging;

import io.promind.logging.model.Audience;
import io.promind.logging.model.LogEntryType;
import io.promind.logging.model.Operation;
import io.promind.logging.model.Severity;
import io.promind.logging.model.Status;

import java.util.Map;

/** An audit log or sensor entry. */
public interface ILogEntry {

	String getTitle();

	void setTitle(String title);

	String getMessage();

	void setMessage(String message);

	int getResponseStatusCode();

	void setResponseStatusCode(int responseStatusCode);

	Status getOperationStatus();

	void setOperationStatus(Status operationStatus);

	Severity getSeverity();

	void setSeverity(Severity severity);

	Audience getAudience();

	void setAudience(Audience audience);

	Operation getOperation();

	void setOperation(Operation operation);

	LogEntryType getLogEntryType();

	void setLogEntryType(LogEntryType logEntryType);

	String getAuditLogEntryAction();

	void setAuditLogEntryAction(String auditLogEntryAction);

	String getIpAddress();

	void setIpAddress(String ipAddress);

	String getHostname();

	void setHostname(String hostname);

	String getContextKey();

	void setContextKey(String contextKey);

	String getSensorKey();

	void setSensorKey(String sensorKey);

	Object getSensorValue();

	void setSensorValue(Object sensorValue);

	String getWorkerId();

	void setWorkerId(String workerId);

	String getItemIdentifier();

	void setItemIdentifier(String itemIdentifier);

	String getObjexternalkey();

	void setObjexternalkey(String objexternalkey);

	String getCockpitId();

	void setCockpitId(String cockpitId);

	String getMessageId();

	void setMessageId(String messageId);

	String getEventTypeId();

	void setEventTypeId(String eventTypeId);

	String getEventIdentifier();

	void setEventIdentifier(String eventIdentifier);

	Map<String, Object> getMessageParams();

	void addMessageParam(String key, Object value);
}
