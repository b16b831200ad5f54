/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.logging.model;

import io.promind.logging.ILogEntry;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogEntry implements ILogEntry {

	private String title;
	private String message;
	private int responseStatusCode;
	private Status operationStatus;
	private Severity severity;
	private Audience audience;
	private Operation operation;
	private LogEntryType logEntryType;
	private String auditLogEntryAction;
	private String ipAddress;
	private String hostname;
	private String contextKey;
	private String sensorKey;
	private Object sensorValue;
	private String workerId;
	private String itemIdentifier;
	private String objexternalkey;
	private String cockpitId;
	private String messageId;
	private String eventTypeId;
	private String eventIdentifier;
	private String parentItemIdentifier;
	private Map<String, Object> messageParams;

	/** A new entry, below the parent entry when one is given. */
	public LogEntry(ILogEntry parent) {
		if (parent != null) {
			this.parentItemIdentifier = parent.getItemIdentifier();
			this.workerId = parent.getWorkerId();
		}
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public int getResponseStatusCode() {
		return responseStatusCode;
	}

	@Override
	public void setResponseStatusCode(int responseStatusCode) {
		this.responseStatusCode = responseStatusCode;
	}

	@Override
	public Status getOperationStatus() {
		return operationStatus;
	}

	@Override
	public void setOperationStatus(Status operationStatus) {
		this.operationStatus = operationStatus;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	@Override
	public Audience getAudience() {
		return audience;
	}

	@Override
	public void setAudience(Audience audience) {
		this.audience = audience;
	}

	@Override
	public Operation getOperation() {
		return operation;
	}

	@Override
	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	@Override
	public LogEntryType getLogEntryType() {
		return logEntryType;
	}

	@Override
	public void setLogEntryType(LogEntryType logEntryType) {
		this.logEntryType = logEntryType;
	}

	@Override
	public String getAuditLogEntryAction() {
		return auditLogEntryAction;
	}

	@Override
	public void setAuditLogEntryAction(String auditLogEntryAction) {
		this.auditLogEntryAction = auditLogEntryAction;
	}

	@Override
	public String getIpAddress() {
		return ipAddress;
	}

	@Override
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@Override
	public String getHostname() {
		return hostname;
	}

	@Override
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	@Override
	public String getContextKey() {
		return contextKey;
	}

	@Override
	public void setContextKey(String contextKey) {
		this.contextKey = contextKey;
	}

	@Override
	public String getSensorKey() {
		return sensorKey;
	}

	@Override
	public void setSensorKey(String sensorKey) {
		this.sensorKey = sensorKey;
	}

	@Override
	public Object getSensorValue() {
		return sensorValue;
	}

	@Override
	public void setSensorValue(Object sensorValue) {
		this.sensorValue = sensorValue;
	}

	@Override
	public String getWorkerId() {
		return workerId;
	}

	@Override
	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}

	@Override
	public String getItemIdentifier() {
		return itemIdentifier;
	}

	@Override
	public void setItemIdentifier(String itemIdentifier) {
		this.itemIdentifier = itemIdentifier;
	}

	@Override
	public String getObjexternalkey() {
		return objexternalkey;
	}

	@Override
	public void setObjexternalkey(String objexternalkey) {
		this.objexternalkey = objexternalkey;
	}

	@Override
	public String getCockpitId() {
		return cockpitId;
	}

	@Override
	public void setCockpitId(String cockpitId) {
		this.cockpitId = cockpitId;
	}

	@Override
	public String getMessageId() {
		return messageId;
	}

	@Override
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	@Override
	public String getEventTypeId() {
		return eventTypeId;
	}

	@Override
	public void setEventTypeId(String eventTypeId) {
		this.eventTypeId = eventTypeId;
	}

	@Override
	public String getEventIdentifier() {
		return eventIdentifier;
	}

	@Override
	public void setEventIdentifier(String eventIdentifier) {
		this.eventIdentifier = eventIdentifier;
	}

	public String getParentItemIdentifier() {
		return parentItemIdentifier;
	}

	@Override
	public Map<String, Object> getMessageParams() {
		return messageParams;
	}

	@Override
	public void addMessageParam(String key, Object value) {
		if (messageParams == null) {
			messageParams = new LinkedHashMap<>();
		}
		messageParams.put(key, value);
	}
}
