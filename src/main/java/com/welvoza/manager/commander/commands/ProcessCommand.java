/*
 * Runs process-related work against the Cockpit REST service from the console: it lists processes
 * or starts one from its template, and it works through external tasks for a topic. For each
 * external task it gathers environment values from a topic properties file and from the task's
 * custom fields. It then runs either a shell script through Apache Commons Exec or a listener
 * event, and posts the outcome back as complete or error. Script output is stored under the
 * stdResponse key, and any JSON found in it is merged into the result data. In test mode, tasks
 * are read from local properties files and nothing is posted back.
 */
package com.welvoza.manager.commander.commands;

import com.beust.jcommander.internal.Lists;
import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.model.ProcessModel;
import com.welvoza.manager.commander.utils.ClientUtils;
import com.welvoza.manager.commander.utils.ManagerConfigUtils;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield.BASECustomFieldImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield.IBASECustomField;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldtype.BASECustomFieldType;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldvalue.IBASECustomFieldValue;
import io.promind.adapter.facade.domain.module_1_1.task.task_task.TASKTaskImpl;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.gson.model.GenericIncomingData;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerConfig;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.adapter.facade.utils.CustomFieldService;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataEntry;
import io.promind.communication.facade.data.CockpitGenericDataEntryList;
import io.promind.communication.facade.data.CockpitRestResponse;
import io.promind.communication.facade.result.IMapResult;
import io.promind.communication.facade.result.MapResult;
import io.promind.communication.http.RestApiClientBase;
import io.promind.communication.http.utils.PropertiesUtils;
import io.promind.logging.model.Status;
import io.promind.utils.JsonUtils;
import io.promind.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessCommand.class);

    /**
     * Key under which executeCommand stores the trimmed stdout; processExternalTasks looks for
     * this key to expand JSON output into extra result entries.
     */
    private static final String STDRESPONSE = "stdResponse";

    /**
     * Prefix for every environment key built here, from properties files and task custom fields,
     * and for the environment variables that override template values in executeProcessCommand.
     */
    private final static String propKeyPrefix = "c365_";

    /**
     * With no processId, fetches the process list and only logs it, then returns the raw list
     * response. With a processId, it fetches the start template and overrides template entries
     * from the environment. It then posts the template to the start endpoint and returns that
     * second response in place of the first.
     */
    public CockpitHttpResponse<String> executeProcessCommand(ConsoleParams consoleParams) {
        CockpitHttpResponse<String> clientResponse = null;
        Gson gson = GsonCockpit.createDefaultPrettyPrint();

    	String processId = consoleParams.getProcessId();
        if(StringUtils.isBlank(processId)) {
            clientResponse = ClientUtils.getCockpitClient(consoleParams)
                    .get("/cockpit/service/rest/processapp/process");
            LOGGER.info("Response is: {}", clientResponse.getResult());

            // The TypeToken keeps the generic List<ProcessModel> type, so Gson builds ProcessModel
            // objects rather than plain maps.
            Type collectionType = new TypeToken<CockpitRestResponse<List<ProcessModel>>>(){}.getType();
            CockpitRestResponse<List<ProcessModel>> models = gson.fromJson(clientResponse.getResult(), collectionType);

            String gsonPrettyPrint = gson.toJson(models);
            LOGGER.info("Process List: {}", gsonPrettyPrint);
        }else{
            clientResponse = ClientUtils.getCockpitClient(consoleParams)
                    .get("/cockpit/service/rest/processapp/process/" + processId + "/template");
            if (consoleParams.isDebug()) {
                LOGGER.info("Response is: {}", clientResponse.getResult());
            }

            CockpitGenericData templateData = gson.fromJson(clientResponse.getResult(), CockpitGenericData.class);
            if (templateData != null && templateData.getData() != null) {
            	// A template entry with key customer takes its value from environment variable
            	// c365_customer when that variable is not blank; otherwise the template's own
            	// value is kept.
            	for(CockpitGenericDataEntry dataEntry : templateData.getData()) {
            		String envValue = System.getenv(propKeyPrefix + dataEntry.getKey());
            		if(StringUtils.isNotBlank(envValue)) {
            			dataEntry.setValue(envValue);
            		}
            	}
            }

            String requestJson = gson.toJson(templateData);
            if (consoleParams.isDebug()) {
                LOGGER.info("Post is: {}", requestJson);
            }

            IMapResult<Object> mapResult = new MapResult<>();

            clientResponse = ClientUtils.getCockpitClient(consoleParams).post("/cockpit/service/rest/processapp/process/"+processId+"/start", requestJson, "application/json", mapResult);
        }

    	return clientResponse;
    }

    /**
     * Fetches the tasks for one topic, then for each task builds an environment, runs the command
     * or listener event, and reports complete or error back with the result data. It returns the
     * last task's result, or a SUCCESS response with a message when no tasks were received.
     */
    public CockpitHttpResponse<CockpitGenericData> processExternalTasks(
    		ConsoleParams params, CockpitManagerConfig managerConfig,
    		String topic, String workerId, String command,
    		CockpitManagerFeature feature, CockpitListenerEvent listenerEvent
    		) {

    	// Locking on the class object rather than on this instance means only one
    	// fetch-execute-report cycle runs at a time, across all ProcessCommand instances in the
    	// JVM.
    	synchronized (ProcessCommand.class) {
	    	// execute command with parameters
			CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();

			Integer lockDuration = null;
			// A lock duration from the feature is passed both when fetching tasks and when
			// reporting each one back; without a feature it stays null and neither URL carries the
			// parameter.
			if (feature != null && feature.getTopicLockDuration() != null) {
				lockDuration = feature.getTopicLockDuration();
			}

    		List<TASKTaskImpl> externalTasks = getExternalTasks(params, topic, workerId, lockDuration);

			IMapResult<Object> mapResult = new MapResult<>();
			Gson gson = GsonCockpit.createDefaultPrettyPrint();

	        if (externalTasks != null && !externalTasks.isEmpty()) {
	        	for (TASKTaskImpl externalTask : externalTasks) {
	        		// Deep copy through a JSON round trip, so each task gets its own event object
	        		// and changes made during one task do not carry into the next.
	        		CockpitListenerEvent copyListenerEvent = gson.fromJson(gson.toJson(listenerEvent), CockpitListenerEvent.class);

	    			Map<String, Object> envList = Maps.newHashMap();

	    			// Starts each task's environment from <topic>.properties next to the
	    			// configured properties file; a missing file is silently ignored here because
	    			// the last argument is false.
	    			setPropertiesToEnv(params, topic, envList, false);

		            if (externalTask.getCustomFields() != null && !externalTask.getCustomFields().isEmpty()) {
		                LOGGER.info("--- External task properties ---");
		                for(IBASECustomFieldValue cf : externalTask.getCustomFields()) {
		                	boolean addValue = true;

	                        // A custom field that has a text value and no type, or type STRING, is
	                        // switched to TEXT before its value is read through
	                        // CustomFieldService.
	                        if(cf.getTextValue() != null
	                                && (cf.getCustomField().getFieldType() == null || cf.getCustomField().getFieldType().equals(BASECustomFieldType.STRING))) {
	                            cf.getCustomField().setFieldType(BASECustomFieldType.TEXT);
	                        }

		                	Object customFieldValue = CustomFieldService.getCustomFieldValue(externalTask, cf);
		                	String customFieldValueString = "";
		                	if(customFieldValue != null)
		                		customFieldValueString = customFieldValue.toString();

		                	String propKey = cf.getCustomField().getItemIdentifier();
		                	String propValue = customFieldValueString;
		                	// Keys get the prefix once: identifier amount becomes c365_amount,
		                	// while c365_amount is left unchanged.
		                	if(!StringUtils.startsWith(propKey, propKeyPrefix)) {
		                		propKey = propKeyPrefix + propKey;
		                	}

		                	// Task values override properties-file values, except that a blank
		                	// task value never replaces a key already loaded from the file; a
		                	// blank value for a new key is still added.
		                	if(envList.containsKey(propKey)
		                			&& StringUtils.isBlank(propValue)) {
		                		addValue = false;
		                		LOGGER.info("  - IGNORED " + propKey + " as already in environment but with empty value from process");
		                	}

		                	if(addValue) {
			                	LOGGER.info("  - " + propKey + ": " + propValue);
			                	envList.put(propKey, propValue);
		                	}
		                }
		            }

				    String requestType = "application/json";
				    LOGGER.info("Execute {} for task {} with environment {}", command, externalTask.getObjname(), envList);
				    List<CockpitGenericDataEntry> addEntries = Lists.newArrayList();

				    String commandFile = null;
				    // A named command takes priority over the listener event. Without a manager
				    // config, the command is appended directly to the execution base path; with
				    // one, it is resolved against the configured repositories.
				    if(StringUtils.isNotBlank(command)){
				        if(managerConfig == null) {
				            commandFile = ManagerConfigUtils.getExecutionBasePath(params)+command;
				        }else {
				            commandFile = ManagerConfigUtils.resolveCommand(managerConfig.getRepos(), command);
				        }
				        commandResult = executeCommand(commandFile, envList);
				    }else if(copyListenerEvent != null){
					    RestApiClientBase client = ClientUtils.getClient(params, null, null);
					    commandResult = ManagerEventProcessor.processEvent(feature, copyListenerEvent, params,
							    "onExecute", null, null, client, envList, null);
				    }

		            // build url send back
				    String action = "complete";
				    // Any result that is not successful, including a timeout or non-zero exit, is
				    // reported through the error endpoint rather than complete.
				    if(!commandResult.isSuccess()) {
				        action = "error";
				    }


				    if (commandResult.getResult() != null
				    		&&  commandResult.getResult().getData() != null) {
				    	for (CockpitGenericDataEntry resultEntry : commandResult.getResult().getData()) {

				    		// Only the stdResponse entry is expanded, and only when it holds JSON.
				    		// It is tried first as a CockpitGenericData with a data list; failing
				    		// that, it is read as a flat object whose non-null values become
				    		// entries, passed through shortenString with a limit of 3400.
				    		if (StringUtils.equals(resultEntry.getKey(), STDRESPONSE) && GsonCockpit.isJson(resultEntry.getValue())) {
				    			try {
									CockpitGenericData genericData = gson.fromJson(resultEntry.getValue().toString(), CockpitGenericData.class);
									for (CockpitGenericDataEntry genericDataEntry : genericData.getData()) {
										addEntries.add(genericDataEntry);
									}
				    			} catch(Exception e) {
				    				try {
				    					GenericIncomingData genericDataFormat = gson.fromJson(resultEntry.getValue().toString(), GenericIncomingData.class);
										if (genericDataFormat != null && !genericDataFormat.isEmpty()) {
											for (Map.Entry<String, Object> genericDataEntry : genericDataFormat.entrySet()) {
												if (genericDataEntry.getValue() != null) {
													CockpitGenericDataEntry genericDataResultEntry = new CockpitGenericDataEntry();
													genericDataResultEntry.setKey(genericDataEntry.getKey());
													genericDataResultEntry.setValue(StringUtils.shortenString(genericDataEntry.getValue().toString(), 3400));
													addEntries.add(genericDataResultEntry);
												}
											}
										}
				    				} catch(Exception e1) {
				    					LOGGER.error("Could not convert {} to JSON ({})", resultEntry.getValue(), resultEntry.getKey());
				    				}
				    			}
				    		}
						}
				        // New entries are collected in addEntries and appended only after the
				        // loop, because the data list is still being iterated above.
				        if (!addEntries.isEmpty()) {
				            commandResult.getResult().getData().addAll(addEntries);
				        }
				    }

				    String postBack = gson.toJson(commandResult.getResult());

				    // In test mode the result is built and logged but no report is posted, and the
				    // loop moves on to the next task.
				    if (StringUtils.isNotBlank(params.getTestProfileSuffix())) {
						LOGGER.info("Test mode - nothing sent to Cockpit365");
						continue;
					}
				    LOGGER.info("Action: {}\nResult: {}", action, postBack);

					// /cockpit/service/rest/processapp/externaltasks/task/{taskId}/{complete|error}?workerId=
					String externalTasksUrl = "/cockpit/service/rest/processapp/externaltasks/task/"+externalTask.getItemIdentifier()+"/"+action+"?workerId="+workerId;
					// For task abc, worker w1 and lock duration 30000 the URL ends in
					// task/abc/complete?workerId=w1&lockDuration=30000, or /error when the command
					// failed.
					if (lockDuration != null) {
						externalTasksUrl = externalTasksUrl + "&lockDuration=" + lockDuration;
					}

					ClientUtils.getCockpitClient(params).post(externalTasksUrl, postBack, requestType, mapResult);
	        	}
	        } else {
	        	// Reached when the fetch returned no tasks; getExternalTasks returns an empty list
	        	// rather than null in that case.
	        	commandResult.setResponse("No external tasks available anymore");
	        	commandResult.setResponseStatus(Status.SUCCESS);
	        }
	        return commandResult;
    	}
	}

	/**
	 * Loads <filename>.properties from the directory of the configured properties file into
	 * envList, adding the c365_ prefix to keys that lack it. When the file is missing and
	 * logFileNotFound is true, it prints every regular file under that directory to stdout.
	 */
	private void setPropertiesToEnv(ConsoleParams consoleParams, String filename, Map<String, Object> envList, boolean logFileNotFound) {
		String propsBaseDir = PropertiesUtils.getPropertyPath(consoleParams.getPropertiesFile());
		if (StringUtils.isNotBlank(propsBaseDir)) {
			// Backslashes are turned into slashes and quotes are stripped so the directory can be
			// cut at the last slash. A path of "C:\conf\manager.properties" becomes C:/conf, and
			// topic invoice then reads C:/conf/invoice.properties.
			propsBaseDir = propsBaseDir.replace('\\', '/');
			propsBaseDir = StringUtils.replace(propsBaseDir, "\"", "");
			propsBaseDir = StringUtils.replace(propsBaseDir, "'", "");
			// Checked again because stripping quotes can leave nothing, for example when the path
			// was only quote characters.
			if (StringUtils.isNotBlank(propsBaseDir)) {
				propsBaseDir = StringUtils.substringBeforeLast(propsBaseDir, "/");

				String propsFile = propsBaseDir+"/"+filename+".properties";
				File topicPropsFile = new File(propsFile);
				if (topicPropsFile != null && topicPropsFile.exists()) {
					try (InputStream inputStream = new FileInputStream(topicPropsFile)) {
						Properties properties = new Properties();
						properties.load(inputStream);

						LOGGER.info("--- Properties file --- {} with {} properties", propsFile, properties.size());
						for(Map.Entry<Object, Object> prop : properties.entrySet()) {
			                // Entries with a null key or value are skipped; later entries
			                // overwrite earlier ones when two keys map to the same prefixed key.
			                if(prop.getKey() != null && prop.getValue() != null){
			                	String propKey = prop.getKey().toString();
			                	String propValue = prop.getValue().toString();
			                	if(!StringUtils.startsWith(propKey, propKeyPrefix)) {
			                		propKey = propKeyPrefix + propKey;
			                	}
			                	envList.put(propKey, propValue);
			                	LOGGER.info("  - " + propKey + ": " + propValue);
			                }
			            }
					} catch (Exception e) {
						LOGGER.error("Properties file cannot be processed", e);
					}
				} else if (logFileNotFound) {
					LOGGER.error("Test Mode File {} not found in {}\n\nThe following files could be found:", propsFile, propsBaseDir);
					try (Stream<Path> walk = Files.walk(Paths.get(propsBaseDir))) {

						List<String> result = walk.filter(path -> Files.isRegularFile(path))
								.map(x -> x.toString()).collect(Collectors.toList());

						result.forEach(System.out::println);

					} catch (Exception e) {
						LOGGER.error("Error when performing test mode: {}", e);
					}
				}
			}
		}
	}

	/**
	 * In test mode it builds one synthetic task from local properties; otherwise it asks the
	 * server for tasks on the topic for this worker. Any failed or empty response gives an empty
	 * list, never null.
	 */
	private List<TASKTaskImpl> getExternalTasks(ConsoleParams consoleParams, String topic, String workerId, Integer lockDuration) {
        CockpitRestResponse<List<TASKTaskImpl>> response = null;

        if (StringUtils.isNotBlank(consoleParams.getTestProfileSuffix())) {
        	LOGGER.info("Testmode - use external task from {}_{}", topic, consoleParams.getTestProfileSuffix());

        	List<TASKTaskImpl> externalTaskList = Lists.newArrayList();
        	Map<String, Object> taskProps = Maps.newHashMap();
    		// Topic invoice with suffix dev reads invoice_dev.properties, and a missing file is
    		// logged along with a listing of the available files.
    		setPropertiesToEnv(consoleParams, topic+"_"+consoleParams.getTestProfileSuffix(), taskProps, true);

    		TASKTaskImpl externalTask = new TASKTaskImpl();
    		// Each property becomes a custom field whose identifier is the already prefixed key,
    		// so processExternalTasks later leaves that key unchanged. Even an empty or missing
    		// file still yields one task with no fields.
    		for (Map.Entry<String, Object> taskProp : taskProps.entrySet()) {
    			IBASECustomField customField = new BASECustomFieldImpl();
    			customField.setItemIdentifier(taskProp.getKey());
    			CustomFieldService.setCustomField(externalTask, customField, taskProp.getValue());
    		}
    		externalTaskList.add(externalTask);

            return externalTaskList;
        }

		String getExternalTasksUrl = "/cockpit/service/rest/processapp/externaltasks?topic="+topic+"&workerId="+workerId;
		if (lockDuration != null) {
			getExternalTasksUrl = getExternalTasksUrl + "&lockDuration=" + lockDuration;
		}
        CockpitHttpResponse<String> clientResponse = ClientUtils.getCockpitClient(consoleParams)
                .get(getExternalTasksUrl);

        Type collectionType = new TypeToken<CockpitRestResponse<List<TASKTaskImpl>>>(){}.getType();
        // Parsed with the non-pretty Gson instance; the generic TypeToken keeps the element type
        // as TASKTaskImpl.
        response = GsonCockpit.createDefault().fromJson(clientResponse.getResult(), collectionType);

        LOGGER.info("Request external tasks for topic {} at {}", topic, consoleParams.getHost());
        if (response != null && response.isSuccess() && response.getResult() != null && !response.getResult().isEmpty()) {
            LOGGER.info("Received {} tasks", response.getResult().size());
            return response.getResult();
        } else {
        	LOGGER.info("No external tasks for topic {} available", topic);
        	return Lists.newArrayList();
        }
	}

    /**
     * Synchronous run with debug off and a 60 000 ms watchdog limit.
     */
    public CockpitHttpResponse<CockpitGenericData> executeCommand(String command, Map<String, Object> envp, String... commandLineParams) {
        return executeCommand(command, false, envp, false, 60 * 1000, commandLineParams);
    }

    /**
     * Synchronous run with the given debug flag and a 60 000 ms limit.
     */
    public CockpitHttpResponse<CockpitGenericData> executeCommand(String command, boolean debug, Map<String, Object> envp, String... commandLineParams) {
        return executeCommand(command, debug, envp, false, 60 * 1000, commandLineParams);
    }

    /**
     * Same 60 000 ms limit; with async set, the call returns right after the process starts.
     */
    public CockpitHttpResponse<CockpitGenericData> executeCommand(String command, boolean debug, Map<String, Object> envp, boolean async, String... commandLineParams) {
        return executeCommand(command, debug, envp, async, 60 * 1000, commandLineParams);
    }

    /**
     * Wraps the script in an interpreter chosen by platform, runs it with the current process
     * environment plus the String values from envp, and waits up to waitingTimeInMilliseconds. The
     * result holds stdout under stdResponse, any JSON parsed from the output, and error entries
     * for a non-zero exit or a timeout.
     */
    public CockpitHttpResponse<CockpitGenericData> executeCommand(String command, boolean debug, Map<String, Object> envp, boolean async, int waitingTimeInMilliseconds, String... commandLineParams) {
    	CockpitHttpResponse<CockpitGenericData> result = new CockpitHttpResponse<>();

        CommandLine cmdLine = null;
    	if (SystemUtils.IS_OS_WINDOWS) {
    		// Any command containing .ps1 anywhere in its path goes to PowerShell with the
    		// execution policy bypassed for that run; other commands go through cmd.exe with echo
    		// off.
    		if (StringUtils.contains(command, ".ps1")) {
    			LOGGER.info("powershell.exe -ExecutionPolicy Bypass -File " + command);
    			cmdLine = new CommandLine("powershell.exe");
    			cmdLine.addArgument("-ExecutionPolicy");
    			cmdLine.addArgument("Bypass");
    			cmdLine.addArgument("-File");
    			cmdLine.addArgument(command);
	            if(commandLineParams != null) {
	    			// Passing false to addArguments adds the extra parameters exactly as given,
	    			// without Commons Exec adding quotes.
	    			cmdLine.addArguments(commandLineParams, false);
	            }
    		} else {
				LOGGER.info("cmd.exe /c " + command);
				cmdLine = new CommandLine("cmd.exe");
				cmdLine.addArgument("/q");
				cmdLine.addArgument("/c");
				cmdLine.addArgument(command);
    			if(commandLineParams != null) {
    				cmdLine.addArguments(commandLineParams, false);
    			}
    		}
    	} else {
    		LOGGER.info("sh " + command);
    		cmdLine = new CommandLine("sh");
    		cmdLine.addArgument(command);
			if(commandLineParams != null) {
				cmdLine.addArguments(commandLineParams, false);
			}
    	}

        Map<String, String> env = Maps.newHashMap();
        try {
			env = EnvironmentUtils.getProcEnvironment();
	        if(envp != null && !envp.isEmpty()) {
	            for (Map.Entry<String, Object> envEntry : envp.entrySet()) {
	            	// Only String values are copied into the child environment, so non-String
	            	// values in envp are left out even though the whole map is logged below.
	            	if(envEntry.getValue() != null && envEntry.getValue() instanceof String)
	            		env.put(envEntry.getKey(), envEntry.getValue().toString());
	            }
	        }
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if(envp != null && !envp.isEmpty()) {
            LOGGER.info("With environment: {}", envp);
        }

		DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();

        // execute the command
		CockpitGenericData resultData = new CockpitGenericData();
        try {

            // The watchdog kills the child once the time limit passes; killedProcess() below tells
            // a timeout apart from an ordinary non-zero exit.
            ExecuteWatchdog watchdog = new ExecuteWatchdog(waitingTimeInMilliseconds);

            Executor executor = new DefaultExecutor();
            executor.setExitValue(1);
            executor.setWatchdog(watchdog);

            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();

            PumpStreamHandler psh = new PumpStreamHandler(stdout, stderr);
            executor.setStreamHandler(psh);

            // This overload with a result handler returns at once and runs the process in the
            // background; stdout and stderr are pumped into the two byte buffers.
            executor.execute(cmdLine, env, resultHandler);

            // In async mode the method returns SUCCESS with no result data, without waiting for
            // the process or reading its output.
            if (async) {
    	        if(debug) {
    	        	LOGGER.info("Executed async {}", cmdLine);
    	        }
            	result.setResponseStatus(Status.SUCCESS);
            	return result;
            }

            if(debug) {
            	LOGGER.info("Executed {}", cmdLine);
            }
        	// Blocks until the process ends or the watchdog kills it; the handler then provides
        	// the exit code.
        	resultHandler.waitFor();
            int exitCode = resultHandler.getExitValue();
            LOGGER.info("Command returned exit code {}", exitCode);

        	String resultString = StringUtils.trim(stdout.toString());

        	if(SystemUtils.IS_OS_WINDOWS) {
	        	// On Windows the output passes through StringUtils.encode before it is stored or
	        	// parsed.
	        	resultString = StringUtils.encode(resultString);
	        }

        	// The raw output is always stored first, so JSON entries found by processResultJson
        	// are added after it.
        	resultData.addDataEntry(STDRESPONSE, resultString);

        	processResultJson(resultString, resultData);
        	if(debug) LOGGER.info("Command Result {}", resultString);

        	// Only exit code 0 counts as success; any other code, including one caused by the
        	// watchdog kill, gives FAILURE_CANCELLED.
        	Status resultStatus = Status.FAILURE_CANCELLED;
            if(exitCode == 0) {
                result.setResponseStatus(Status.SUCCESS);
                resultStatus = Status.SUCCESS;
            }else {
            	result.setResponseStatus(Status.FAILURE_CANCELLED);

            	if(watchdog.killedProcess()) {
                	LOGGER.info("* Stopped waiting - command didn't finish after {} milliseconds", waitingTimeInMilliseconds);
                	resultData.addDataEntry("errorCode", "stdError");
                	resultData.addDataEntry("errorReason", "WAITINGTIMEEXCEEDED");
                	resultData.addDataEntry("errorMessage", "Stopped waiting - command didn't finish after " + waitingTimeInMilliseconds + " milliseconds");
                	resultData.addDataEntry("stdError", "Stopped waiting - command didn't finish after " + waitingTimeInMilliseconds + " milliseconds");
            	} else {
		        	// stderr is preferred as the error text, and stdout is used only when stderr
		        	// is blank; that text is also scanned for JSON, so entries may be added a
		        	// second time.
		        	resultString = StringUtils.trim(stderr.toString());
		        	if(StringUtils.isBlank(resultString)) {
		        		resultString = StringUtils.trim(stdout.toString());
		        	}
		        	resultData.addDataEntry("stdError", resultString);
		        	resultData.addDataEntry("errorCode", "stdError");
		        	resultData.addDataEntry("errorReason", "STDERROR");

		        	processResultJson(resultString, resultData);

		        	if(debug) {
		        		LOGGER.info("stdError: {}", resultString);
		        		LOGGER.info("errorCode: stdError");
		        	}
		        }
            }

            result.setResult(resultData, resultStatus);
        }catch(Exception e) {
            LOGGER.error("Error in command: {}", command, e);
        }
        if(debug) {
        	LOGGER.info("result was: {}", GsonCockpit.createDefault().toJson(resultData));
        }
        return result;
    }


    /**
     * Takes the JSON at the end of the output, such as a status line followed by JSON, and adds
     * its entries to resultData. A list of key/value entries is added as given; otherwise a flat
     * object is used as a fallback. If both parses fail and the output contains "Exception:",
     * errorCode and errorDetails entries are added instead.
     */
    private void processResultJson(String resultString, CockpitGenericData resultData) {
    	String jsonPart = JsonUtils.extractJsonFromEndOfString(resultString);
    	// Output with no JSON at its end adds nothing and is only logged when not blank.
    	if (JsonUtils.isJson(jsonPart)) {
	    	Gson gson = GsonCockpit.createDefaultPrettyPrint();

	    	LOGGER.info("Returned value is JSON:\n{}\nJSON part is:\n{}", resultString, jsonPart);

			try {
				CockpitGenericDataEntryList genericDataResult = gson.fromJson(jsonPart, CockpitGenericDataEntryList.class);
				if (genericDataResult != null && !genericDataResult.isEmpty()) {
					for(CockpitGenericDataEntry genericDataResultEntry : genericDataResult) {
						resultData.addDataEntry(genericDataResultEntry);
					}
				}
			} catch(Exception e) {
				// at least try to find some things to return
				try {
					// The fallback parses the JSON part as a flat object. It stores every non-null
					// value under the same key "stdError".
					GenericIncomingData genericDataFormat = gson.fromJson(jsonPart, GenericIncomingData.class);
					if(genericDataFormat != null && !genericDataFormat.isEmpty()) {
						for(Map.Entry<String, Object> genericDataEntry : genericDataFormat.entrySet()) {
							if (genericDataEntry.getValue() != null) {
								CockpitGenericDataEntry genericDataResultEntry = new CockpitGenericDataEntry();
								genericDataResultEntry.setKey("stdError");
								genericDataResultEntry.setValue(genericDataEntry.getValue().toString());
								LOGGER.info("  + {} = {}", genericDataEntry.getKey(), genericDataEntry.getValue());
								resultData.addDataEntry(genericDataResultEntry);
							}
						}
					}

				} catch(Exception e1) {
					// Only reached when the JSON part cannot be read as either a list or a flat
					// object; the full output, not just the JSON part, becomes errorDetails.
					if (StringUtils.contains(resultString, "Exception:")) {

						CockpitGenericDataEntry errorResultEntry = new CockpitGenericDataEntry();
						errorResultEntry.setKey("errorCode");
						errorResultEntry.setValue("stdError");
						resultData.addDataEntry(errorResultEntry);

						errorResultEntry = new CockpitGenericDataEntry();
						errorResultEntry.setKey("errorDetails");
						errorResultEntry.setValue(resultString);
						LOGGER.info("  >>> ERROR: {}", resultString);
						resultData.addDataEntry(errorResultEntry);
					}

					LOGGER.error("Result could not be converted to JSON - please check result:\n {}\n{}", jsonPart, e1);
				}
			}
		} else if(StringUtils.isNotBlank(resultString)) {
			LOGGER.info("Returned value is NOT JSON:\n{}", resultString);
		}
    }

}
