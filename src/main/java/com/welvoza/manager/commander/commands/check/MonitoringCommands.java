/*
 * Dispatches monitoring subcommands to private checks: an HTTP polling loop, a Windows service
 * query through sc.exe, free space on each filesystem root, a TCP connect or path test, JVM heap
 * figures, and a system report printed by OshiTool. run strips the "mon:" prefix, lowercases the
 * rest and picks one check. Each check reads its settings from the event's parameter map through
 * ParamUtils.getParam, with a default for each setting. Most checks record their outcome on
 * LogEntry objects and pass them, with the shared RestApiClientBase, to MonitoringCache.logStatus,
 * keyed by the EVENTKEY parameter joined to an item key. The response a check builds is what run
 * returns.
 */
package com.welvoza.manager.commander.commands.check;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.commands.check.tools.OshiTool;
import com.welvoza.manager.commander.commands.cmd.CommandValues;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import io.promind.adapter.facade.domain.module_3_1.services.service_healthcheckentry.ISERVICEHealthCheckEntry;
import io.promind.adapter.facade.domain.module_3_1.services.service_healthcheckentry.SERVICEHealthCheckEntryImpl;
import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.CockpitHttpClient;
import io.promind.communication.http.RestApiClientBase;
import io.promind.logging.ILogEntry;
import io.promind.logging.model.LogEntry;
import io.promind.logging.model.LogEntryType;
import io.promind.logging.model.Severity;
import io.promind.logging.model.Status;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command handler answering to the prefix "mon"; it holds the client that each
 * MonitoringCache.logStatus call in this class receives.
 */
public class MonitoringCommands extends ManagerCommandBase implements IManagerCommand {	

	/**
	 * the serial version uid
	 */
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(MonitoringCommands.class);

	/**
	 * Assigned only in the constructor and passed on to MonitoringCache.logStatus by the logging
	 * checks.
	 */
	private RestApiClientBase client;
	
	@Override
	public Help getHelp() {
		return new Help("mon", "Systemüberwachung", "", "Monitoring", "");
	}

	public MonitoringCommands(RestApiClientBase client) {
		this.client = client;
	}

	@Override
	public String getCommandPrefix() {
		return "mon";
	}

	/**
	 * runs a command for this specific executor
	 */
	@Override
	public CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params,
			CockpitManagerFeature feature, CockpitListenerEvent event, List<CockpitAdapterDataEntry> incomingDataList,
			CockpitAdapterDataEntry incomingData, CockpitGenericDataHierarchy incomingDataParent) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
		String execute = command;
		// With the prefix removed and the text lowercased, a command such as "mon:IsReachable"
		// selects the isreachable case.
		execute = StringUtils.replace(execute, getCommandPrefix() + ":", "");
		execute = execute.toLowerCase();
		// An unknown command is only logged, and the empty response created above is returned
		// unchanged.
		switch (execute) {
		case "heartbeat":
			response = heartbeat(params, event);
			break;
		case "isreachable":
			response = reachable(params, event);
			break;
		case "freespace":
			response = checkfreespace(params, event);
			break;
		// Both command names run the same Windows service check.
		case "servicecheck":
		case "isservicerunning":
			response = checkIfServiceRunning(params, event);
			break;
		case "iscockpitrunning":
			response = cockpitHealthCheck(params, event);
			break;
		case "systemcheck":
			response = checkOperatingSystem(params, event);
			break;
		case "waitifisreachable":
			response = waitIfIsReachable(params, event);
			break;
		default:
			LOGGER.error("{} not known in {}", execute, getCommandPrefix());
			break;
		}

		return response;
	}

	/**
	 * Polls an HTTP or HTTPS URL built from the host parameter until a 2xx response arrives (whose
	 * body contains responseContains, when that is set), the attempt count reaches maxNrAttempts,
	 * or more than waitMaxSeconds have passed. Numeric parameters are read as strings and parsed,
	 * so a non-numeric value ends the method in the NumberFormatException handler.
	 */
	private CockpitHttpResponse<CockpitGenericData> waitIfIsReachable(ConsoleParams params, CockpitListenerEvent event) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();

		if (event.getParams() != null) {
			try {
				String host = (String) ParamUtils.getParam(event.getParams(), "host", null);
				if (StringUtils.isEmpty(host)) {
					response.setError("host Param is not defined");
					LOGGER.error("host Param is not defined");
					return response;
				}
				
				// The protocol defaults to https; any value other than http or https stops the
				// check with an error before any request is made.
				String protocol = (String) ParamUtils.getParam(event.getParams(), "protocol", "https");
				if (!StringUtils.equalsAny(protocol,"http", "https")) {
					response.setError("At the moment only 'http' and 'https' are supported");
					LOGGER.error("At the moment only 'http' and 'https' are supported");
					return response;
				}
				
				if (!StringUtils.startsWith(host, protocol)) {
					host = protocol + "://" + host;
				}
				
				String portParam = (String) ParamUtils.getParam(event.getParams(), "port", "80");
				// Defaults to "80" when absent and is passed to the CockpitHttpClient constructor
				// together with host and protocol.
				Integer port = portParam == null ? null : Integer.parseInt(portParam);
				
				String responseContains = (String) ParamUtils.getParam(event.getParams(), "responseContains", null);
				
				String waitSecondsBeforeFirstAttemptParam = (String) ParamUtils.getParam(event.getParams(), "waitSecondsBeforeFirstAttempt", "0");
				Integer waitSecondsBeforeFirstAttempt = waitSecondsBeforeFirstAttemptParam == null ? null : Integer.parseInt(waitSecondsBeforeFirstAttemptParam);

				String waitSecondsBetweenAttemptsParam = (String) ParamUtils.getParam(event.getParams(), "waitSecondsBetweenAttempts", "10");
				Integer waitSecondsBetweenAttempts = waitSecondsBetweenAttemptsParam == null ? null : Integer.parseInt(waitSecondsBetweenAttemptsParam);
				
				String waitMaxSecondsParam = (String) ParamUtils.getParam(event.getParams(), "waitMaxSeconds", null);
				Integer waitMaxSeconds = waitMaxSecondsParam == null ? null : Integer.parseInt(waitMaxSecondsParam);
				
				String maxNrAttemptsParam = (String) ParamUtils.getParam(event.getParams(), "maxNrAttempts", null);
				Integer maxNrAttempts = maxNrAttemptsParam == null ? null : Integer.parseInt(maxNrAttemptsParam);
				// With neither limit set, the loop makes a single attempt. With only
				// waitMaxSeconds set, attempts are unlimited and elapsed time alone ends the loop.
				if (waitMaxSeconds == null && maxNrAttempts == null) {
					maxNrAttempts = 1;
				}
				
				// The time budget is measured from here, so the initial wait counts against
				// waitMaxSeconds.
				Instant startTime = Instant.now();
				int attempts = 0;
				boolean tryAgain = true;
				
				boolean success = false;
				
				if (waitSecondsBeforeFirstAttempt != null && waitSecondsBeforeFirstAttempt>0) {
					try {
						TimeUnit.SECONDS.sleep(waitSecondsBeforeFirstAttempt);
					} catch (InterruptedException ie) {
						// Restores the interrupt flag so callers can still see it; the check
						// itself carries on.
						Thread.currentThread().interrupt();
					}
				}

				// Example: waitSecondsBeforeFirstAttempt 30 with waitMaxSeconds 20 gives an
				// elapsed 30 > 20, so no request is sent. getSeconds truncates, so the limit has
				// to be passed by a whole second.
				if (waitMaxSeconds != null && Duration.between(startTime, Instant.now()).getSeconds() > waitMaxSeconds) {
				    	LOGGER.info("Did not attempt check as waitSecondsBeforeFirstAttempt is longer than waitMaxSeconds");
						response.setError("Did not attempt check as waitSecondsBeforeFirstAttempt is longer than waitMaxSeconds");
						return response;
				}
				
				while (tryAgain) {
					// This local client shadows the field and is rebuilt for every attempt.
					CockpitHttpClient client = new CockpitHttpClient(host, port, protocol);
					
					GetMethod httpMethod = new GetMethod(host);
					try {
						int respCode = client.getClient().executeMethod(httpMethod);
						
						// Only codes 200 to 299 count as an answer; any other code falls through
						// to the retry logic without being logged.
						if (respCode >= 200 && respCode <= 299) {
							success = false;
							if (StringUtils.isNotBlank(responseContains)) {
								// The match is made against the whole response body read as a
								// single string.
								if (StringUtils.contains(httpMethod.getResponseBodyAsString(), responseContains))
									success = true;
								
							} else {
								success = true;
							}
													
							if (success) {
								response.setSuccess("Success");
								return response;
							}						
						}
					} catch (IOException e) {
						LOGGER.info("Not able to reach {}:{}", host, port);
					} finally {
						// Releases the connection after each attempt, whether the request
						// succeeded, failed or threw.
						httpMethod.releaseConnection();
					}
					
					// Example: maxNrAttempts 3 ends the loop after the third unsuccessful attempt,
					// when attempts reaches 3.
					if (maxNrAttempts != null) {
						attempts++;
						if (attempts >= maxNrAttempts) {
							tryAgain = false;
						}
					}
					
					// The pause also runs after the last counted attempt, before the loop
					// condition is tested again.
					if (waitSecondsBetweenAttempts != null && waitSecondsBetweenAttempts>0) {
						try {
						    TimeUnit.SECONDS.sleep(waitSecondsBetweenAttempts);
						} catch (InterruptedException ie) {
						    Thread.currentThread().interrupt();
						}
					}
					
					// Example: waitMaxSeconds 25 with 10 second pauses starts attempts at about 0,
					// 10 and 20 seconds; after the third pause about 30 seconds have passed, 30 >
					// 25, and the loop ends.
					if (waitMaxSeconds != null && Duration.between(startTime, Instant.now()).getSeconds() > waitMaxSeconds) {
					    	tryAgain = false;
					}
				}

				// Reached only once a limit has stopped the loop without a successful response.
				LOGGER.info("Not able to reach {}:{}", host, port);
				response.setError("Not able to reach address");
				return response;
			} catch (NumberFormatException e) {
				LOGGER.info("parameter can not be converted to number");
				response.setError("Not able to reach address");
				return response;
			}
			
		}else {
			response.setError("event Params are null");
			LOGGER.error("event Params are null");
		}
		
		return response;
	}
	
	/**
	 * Runs "sc.exe query" for the named Windows service and reads its whole output: output without
	 * STATE is reported as an unknown service, STATE together with RUNNING anywhere in the output
	 * as running, anything else as stopped. On other systems a failure is recorded at once. The
	 * result is then logged through MonitoringCache under EVENTKEY joined with the item key, which
	 * stays null outside Windows.
	 */
	private CockpitHttpResponse<CockpitGenericData> checkIfServiceRunning(ConsoleParams params,
			CockpitListenerEvent event) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
		ILogEntry logEntry = new LogEntry(null);
		Severity severity = null;
		boolean isServiceRunning = false;
		String objexternalkey = null;
		String serviceName = null;
		if (SystemUtils.IS_OS_WINDOWS) {
			objexternalkey = (String) ParamUtils.getParam(event.getParams(), "key", event.getKey());
			serviceName = (String) ParamUtils.getParam(event.getParams(), "serviceName", "undefined");
			if (event.isDebug())
				LOGGER.info(">>> Check windows service {}", serviceName);
			try {
				// The absolute path to sc.exe keeps the lookup independent of PATH; the output
				// stream is read to its end before any decision is made.
				Process process = new ProcessBuilder("C:\\Windows\\System32\\sc.exe", "query", serviceName).start();
				InputStream is = process.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line;
				String scOutput = "";
				while ((line = br.readLine()) != null) {
					scOutput += line + "\n";
				}
				if (scOutput.contains("STATE")) {
					if (scOutput.contains("RUNNING")) {
						response.setResponseStatus(Status.SUCCESS);
						response.setResponse("Service " + serviceName + " is RUNNING.");
						isServiceRunning = true;
						if (event.isDebug())
							LOGGER.info("    Service {} is RUNNING", serviceName);
					} else {
						response.setResponseStatus(Status.FAILURE_CANCELLED);
						response.setResponse("Service " + serviceName + " is STOPPED.");
						LOGGER.warn("    Service {} is STOPPED", serviceName);
					}
				} else {
					response.setResponseStatus(Status.FAILURE_CANCELLED);
					response.setResponse("Service " + serviceName + " not known.");
					LOGGER.warn("    Service {} unknown", serviceName);
				}
			} catch (IOException e) {
				// An IOException leaves the status as created. Its isSuccess() result then
				// decides the severity below.
				e.printStackTrace();
				response.setResponse("Service " + serviceName + " could not be checked: " + e);
			}

		} else {
			response.setResponseStatus(Status.FAILURE_CANCELLED);
			response.setResponse("Service status monitoring is currently available on Windows only");
			LOGGER.error(response.getResponse());
		}
		// The outcome is taken from the response status, so isServiceRunning is set here as well
		// as in the RUNNING branch.
		if (response.isSuccess()) {
			severity = Severity.INFO;
			isServiceRunning = true;
		} else {
			severity = Severity.ERROR;
		}
		logEntry.setSeverity(severity);
		logEntry.setMessage(response.getResponse());
		logEntry.setItemIdentifier(objexternalkey);
		logEntry.setSensorKey(event.getSensorKey());
		logEntry.setSensorValue(isServiceRunning);
		// Example: EVENTKEY "svc" and key "db1" give the cache key "svc_db1"; without EVENTKEY it
		// becomes "undefined_db1".
		String eventKey = (String) ParamUtils.getParam(event.getParams(), CommandValues.EVENTKEY.name(), "undefined")
				+ "_" + objexternalkey;
		logEntry.setOperationStatus(response.getResponseStatus());
		MonitoringCache.logStatus(LogEntryType.SENSORDATA, params, client, eventKey, logEntry);
		return response;
	}

	/**
	 * Reports usable and total space of each filesystem root as two sensor entries per root, both
	 * carrying one severity derived from the usable percentage. Each root is sent to
	 * MonitoringCache on its own, and a root whose store cannot be read is logged and skipped. The
	 * returned response carries no result.
	 */
	private CockpitHttpResponse<CockpitGenericData> checkfreespace(ConsoleParams params, CockpitListenerEvent event) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();

		double spaceLeftPercentage = 0;
		double spaceLeft = 0;
		double totalSpace = 0;
		// Percent thresholds: under 25% usable gives ERROR, under 40% gives WARN, anything else
		// gives INFO.
		double thresholdWarn = 40;
		double thresholdError = 25;
		Severity severity = null;

		String eventKey = (String) ParamUtils.getParam(event.getParams(), CommandValues.EVENTKEY.name(), "undefined");
		String forObjId = (String) ParamUtils.getParam(event.getParams(), "forObjId", "undefined");
		String sensorKeyPrefix = (String) ParamUtils.getParam(event.getParams(), "sensorKeyPrefix", "RS-");

		for (Path root : FileSystems.getDefault().getRootDirectories()) {

			try {
				FileStore store = Files.getFileStore(root);
				String fsKey = root.toUri().toASCIIString();
				fsKey = StringUtils.replace(fsKey, "\\", "/");
				fsKey = StringUtils.replace(fsKey, "file://", "");
				// Division into whole mebibytes happens on long values before widening to double,
				// so fractions of a MiB are dropped.
				spaceLeft = (store.getUsableSpace() / 1024L) / 1024L;
				totalSpace = (store.getTotalSpace() / 1024L) / 1024L;
				// Example: 20000 MiB usable of 100000 gives 20%, below 25, so both entries for
				// that root get ERROR.
				spaceLeftPercentage = (spaceLeft / totalSpace) * 100;

				if (spaceLeftPercentage < thresholdError) {
					severity = Severity.ERROR;
				} else if (spaceLeftPercentage < thresholdWarn) {
					severity = Severity.WARN;
				} else {
					severity = Severity.INFO;
				}

				// Example: EVENTKEY "disk" and root "/C:/" give the keys "disk_/C:/_USABLE" and
				// "disk_/C:/_TOTAL".
				String uniqueKey = eventKey + "_" + fsKey;

				Map<String, ILogEntry> statusMap = Maps.newHashMap();
				ILogEntry childLogEntry = new LogEntry(null);
				childLogEntry.setSeverity(severity);
				// The sensor key prefix defaults to "RS-", giving "RS-USABLE" and "RS-TOTAL".
				childLogEntry.setSensorKey(sensorKeyPrefix + "USABLE");
				childLogEntry.setCockpitId(forObjId);
				childLogEntry.setSensorValue(spaceLeft);
				statusMap.put(uniqueKey + "_USABLE", childLogEntry);

				childLogEntry = new LogEntry(null);
				childLogEntry.setSeverity(severity);
				childLogEntry.setSensorKey(sensorKeyPrefix + "TOTAL");
				childLogEntry.setCockpitId(forObjId);
				childLogEntry.setSensorValue(totalSpace);
				statusMap.put(uniqueKey + "_TOTAL", childLogEntry);

				MonitoringCache.logStatus(LogEntryType.SENSORDATA, params, client, statusMap);

			} catch (IOException e) {
				LOGGER.error("error querying space: " + e.toString());
			}

		}

		return response;
	}

	/**
	 * Builds a reachability sensor entry from the response created at the start of the method and
	 * logs it through MonitoringCache under EVENTKEY joined with the item key.
	 */
	private CockpitHttpResponse<CockpitGenericData> cockpitHealthCheck(ConsoleParams params,
			CockpitListenerEvent event) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();

		String objexternalkey = (String) ParamUtils.getParam(event.getParams(), "key", event.getKey());
		String sensorKey = (String) ParamUtils.getParam(event.getParams(), "sensorKey", event.getSensorKey());
		String sensorKeyPrefix = (String) ParamUtils.getParam(event.getParams(), "sensorKeyPrefix", "SVC-");
		String forObjId = (String) ParamUtils.getParam(event.getParams(), "forObjId", "undefined");

		ILogEntry logEntry = new LogEntry(null);
		Severity severity = null;

		boolean isReachable = false;
		String checkResourceName = "";
				
		if (response.isSuccess()) {
			severity = Severity.INFO;
			isReachable = true;
		} else {
			severity = Severity.ERROR;
		}
		logEntry.setSeverity(severity);
		logEntry.setMessage(response.getResponse());
		logEntry.setItemIdentifier(objexternalkey);
		// A blank sensorKey falls back to the prefix plus "UP", e.g. "SVC-UP" with the default
		// prefix.
		if (StringUtils.isBlank(sensorKey)) {
			logEntry.setSensorKey(sensorKeyPrefix + "UP");
		} else {
			logEntry.setSensorKey(sensorKey);
		}
		logEntry.setCockpitId(forObjId);
		logEntry.setSensorValue(isReachable);
		if (event.isDebug()) {
			String suffix = "is NOT ";
			if (isReachable)
				suffix = "is ";
			LOGGER.info("{} {} reachable", checkResourceName, suffix);
		}

		String eventKey = (String) ParamUtils.getParam(event.getParams(), CommandValues.EVENTKEY.name(), "undefined")
				+ "_" + objexternalkey;
		logEntry.setOperationStatus(response.getResponseStatus());
		MonitoringCache.logStatus(LogEntryType.SENSORDATA, params, client, eventKey, logEntry);
		return response;
	}

	/**
	 * Reads free, maximum and total heap figures from the JVM runtime into a health check entry,
	 * then logs a log entry carrying the response status under the EVENTKEY parameter, which
	 * defaults to "heartbeat".
	 */
	private CockpitHttpResponse<CockpitGenericData> heartbeat(ConsoleParams params, CockpitListenerEvent event) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();

		ILogEntry logEntry = new LogEntry(null);

		ISERVICEHealthCheckEntry healthCheckResult = new SERVICEHealthCheckEntryImpl();
		Runtime r = Runtime.getRuntime();
		// freeMemory and totalMemory describe the heap currently allocated; maxMemory is the most
		// the JVM will try to use.
		long freeMemory = r.freeMemory();
		long maxMemory = r.maxMemory();
		long totalMemory = r.totalMemory();

		healthCheckResult.setServerFreeMemory(freeMemory);
		healthCheckResult.setServerMaxMemory(maxMemory);
		healthCheckResult.setServerTotalMemory(totalMemory);

		String eventKey = (String) ParamUtils.getParam(event.getParams(), CommandValues.EVENTKEY.name(), "heartbeat");
		logEntry.setOperationStatus(response.getResponseStatus());
		MonitoringCache.logStatus(LogEntryType.SENSORDATA, params, client, eventKey, logEntry);
		return response;
	}

	/**
	 * Tests a host and port with a TCP connect, or else a path with File.exists, and turns the
	 * response status into an INFO or ERROR sensor entry. The item key falls back to the hostname,
	 * ip or uncpath when blank, and the upload parameter decides whether the entry reaches
	 * MonitoringCache.
	 */
	private CockpitHttpResponse<CockpitGenericData> reachable(ConsoleParams params, CockpitListenerEvent event) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();

		String sensorKey = (String) ParamUtils.getParam(event.getParams(), "sensorKey", event.getSensorKey());
		String sensorKeyPrefix = (String) ParamUtils.getParam(event.getParams(), "sensorKeyPrefix", "SVC-");
		String forObjId = (String) ParamUtils.getParam(event.getParams(), "forObjId", "undefined");
		String objexternalkey = (String) ParamUtils.getParam(event.getParams(), "key", event.getKey());
		// The value is cast and unboxed directly, so the upload parameter has to be a Boolean
		// object rather than text.
		boolean uploadMonitoring = (Boolean) ParamUtils.getParam(event.getParams(), "upload", true);

		if (event.getParams() != null) {
			String uncpath = null;
			String ip = null;
			int port = -1;
			int timeout = 2000;
			ILogEntry logEntry = new LogEntry(null);
			Severity severity = null;

			// hostname takes precedence: ip is read only when the map has no hostname key, even if
			// hostname holds a non-string value.
			if (event.getParams().containsKey("hostname")) {
				Object hostnameObj = event.getParams().get("hostname");
				if (hostnameObj != null && hostnameObj instanceof String) {
					ip = (String) hostnameObj;
					if (StringUtils.isBlank(objexternalkey))
						objexternalkey = ip;
					logEntry.addMessageParam("hostname", ip);
				}
			} else if (event.getParams().containsKey("ip")) {
				Object hostnameObj = event.getParams().get("ip");
				if (hostnameObj != null && hostnameObj instanceof String) {
					ip = (String) hostnameObj;
					if (StringUtils.isBlank(objexternalkey))
						objexternalkey = ip;
					logEntry.addMessageParam("ip", ip);
				}
			}
			// uncpath is read independently but tested only when no host with a positive port is
			// available.
			if (event.getParams().containsKey("uncpath")) {
				Object uncpathObj = event.getParams().get("uncpath");
				if (uncpathObj != null && uncpathObj instanceof String) {
					uncpath = (String) uncpathObj;
					if (StringUtils.isBlank(objexternalkey))
						objexternalkey = uncpath;
					logEntry.addMessageParam("uncpath", uncpath);
				}
			}
			// The port may arrive as a string or an Integer; any other type leaves it at -1, which
			// skips the socket check.
			if (event.getParams().containsKey("port")) {
				Object portObj = event.getParams().get("port");
				if (portObj != null && portObj instanceof String) {
					try {
						port = Integer.valueOf(portObj.toString());
						logEntry.addMessageParam("port", port);
					} catch (Exception e) {
						LOGGER.error("Port {} is not a number", portObj);
					}
				} else if (portObj != null && portObj instanceof Integer) {
					port = (Integer) portObj;
					logEntry.addMessageParam("port", port);
				}
			}

			// Timeout in milliseconds, default 2000; only a string value replaces the default.
			if (event.getParams().containsKey("timeout")) {
				Object timeoutObj = event.getParams().get("timeout");
				if (timeoutObj != null && timeoutObj instanceof String) {
					try {
						timeout = Integer.valueOf(timeoutObj.toString());
						logEntry.addMessageParam("timeout", timeout);
					} catch (Exception e) {
						LOGGER.error("Timeout {} is not a number", timeoutObj);
					}
				}
			}
			String checkResourceName = "";
			// A host with a positive port gets a socket check; a host without a port falls through
			// to uncpath, and with neither the missing values are logged and the untouched
			// response decides the outcome.
			if (ip != null && port > 0) {
				try {
					response = isReachable(ip, port, timeout);
					checkResourceName = ip + ":" + port;
				} catch (Exception e) {
					response.setResponse("An error occured: " + e.getMessage());
				}
			} else if (uncpath != null) {
				try {
					checkResourceName = uncpath;
					File path = new File(uncpath);
					// File.exists returns false both for a missing path and for one that cannot be
					// accessed, so both report "not found".
					if (path.exists()) {
						response.setResponseStatus(Status.SUCCESS);
					} else {
						response.setResponseStatus(Status.FAILURE_CANCELLED);
						response.setResponse("Path " + uncpath + " not found");
					}
				} catch (Exception e) {
					response.setResponseStatus(Status.FAILURE_CANCELLED);
					response.setResponse("Path " + uncpath + " not found");
				}
			} else {
				LOGGER.error("Hostname or port missing ({}, {})", ip, port);
			}

			boolean isReachable = false;
			if (response.isSuccess()) {
				severity = Severity.INFO;
				isReachable = true;
			} else {
				severity = Severity.ERROR;
			}
			logEntry.setSeverity(severity);
			logEntry.setMessage(response.getResponse());
			logEntry.setItemIdentifier(objexternalkey);
			if (event.isDebug()) {
				String suffix = "is NOT";
				if (isReachable)
					suffix = "is";
				LOGGER.info("{} {} reachable", checkResourceName, suffix);
			}

			if (uploadMonitoring) {
				if (StringUtils.isBlank(sensorKey)) {
					logEntry.setSensorKey(sensorKeyPrefix + "UP");
				} else {
					logEntry.setSensorKey(sensorKey);
				}
				logEntry.setCockpitId(forObjId);
				logEntry.setSensorValue(isReachable);

				// The cache key is EVENTKEY joined to the item key, e.g. "ping_host1".
				String eventKey = (String) ParamUtils.getParam(event.getParams(), CommandValues.EVENTKEY.name(),
						"undefined") + "_" + objexternalkey;
				logEntry.setOperationStatus(response.getResponseStatus());
				MonitoringCache.logStatus(LogEntryType.SENSORDATA, params, client, eventKey, logEntry);
			}
		}
		return response;
	}

	/**
	 * Opens and closes a plain TCP socket with the given connect timeout. Success means only that
	 * the port accepted a connection; any IOException, including a timeout or an unresolvable
	 * host, becomes FAILURE_CANCELLED carrying the exception message.
	 */
	private CockpitHttpResponse<CockpitGenericData> isReachable(String addr, int openPort, int timeOutMillis) {

		CockpitHttpResponse<CockpitGenericData> isReachableResponse = new CockpitHttpResponse<>();

		try (Socket soc = new Socket()) {
			soc.connect(new InetSocketAddress(addr, openPort), timeOutMillis);
			isReachableResponse.setResponseStatus(Status.SUCCESS);
			return isReachableResponse;
		} catch (IOException ex) {
			isReachableResponse.setResponse(ex.getMessage());
			isReachableResponse.setResponseStatus(Status.FAILURE_CANCELLED);
			LOGGER.warn("{}:{} is not reachable", addr, openPort);
			return isReachableResponse;
		}
	}

	/**
	 * Prints the system report from OshiTool and logs how long it took, truncated to whole
	 * seconds; the returned response holds no data.
	 */
	public CockpitHttpResponse<CockpitGenericData> checkOperatingSystem(ConsoleParams params,
			CockpitListenerEvent event) {
		CockpitHttpResponse<CockpitGenericData> osResponse = new CockpitHttpResponse<>();
		Stopwatch sw = Stopwatch.createStarted();
		// monitoring tool with many systems information
		OshiTool tool = new OshiTool();
		tool.print();
		LOGGER.info("System monitoring took {}s", (sw.elapsed(TimeUnit.SECONDS)));
		return osResponse;
	}

}
