/*
 * Turns incoming worker messages into local actions and reports their outcome back over REST.
 * onEvent lazily loads the worker configuration and a Gson instance and answers a direct "about"
 * request. For messages whose id starts with "remoteOperation" it polls the job execution, matches
 * the job against the configured features and hands the chosen command or listener event to
 * invokeCommand. invokeCommand runs it as external tasks, as an event or as a local command file,
 * and processResult posts the outcome to the operation's success or failed endpoint. Params and
 * capability must be set before the first message, since URLs, clients and the feature lookup read
 * them.
 */
package com.welvoza.manager.commander.commands;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.adapter.RestAdapterClient;
import com.welvoza.manager.commander.utils.ClientUtils;
import com.welvoza.manager.commander.utils.LogUtils;
import com.welvoza.manager.commander.utils.ManagerConfigUtils;
import com.welvoza.manager.commander.utils.ManagerEventProcessor;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contentprovider.IDTXContentProvider;
import io.promind.adapter.facade.domain.module_1_1.worker.worker_jobexecution.WORKERJobExecutionImpl;
import io.promind.adapter.facade.domain.module_1_1.worker.worker_worker.IWORKERWorker;
import io.promind.adapter.facade.domain.module_1_1.worker.workerjobtype.WorkerJobType;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.model.apps.workerapp.CockpitWorkerMessage;
import io.promind.adapter.facade.model.dataexchange.CockpitRemoteCommand;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerConfig;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataEntry;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.facade.data.CockpitRestResponse;
import io.promind.communication.facade.result.IMapResult;
import io.promind.communication.facade.result.MapResult;
import io.promind.communication.http.CockpitHttpClient;
import io.promind.communication.http.RestApiClientBase;
import io.promind.logging.model.Audience;
import io.promind.logging.model.Severity;
import io.promind.logging.model.Status;
import io.promind.utils.JsonUtils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerBotCommandListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerBotCommandListener.class);

	private ApplicationContext applicationContext;

	/**
	 * Console settings; they supply the worker name for remote-operation URLs and the connection
	 * used by getClient.
	 */
	private ConsoleParams params;
	/**
	 * Exposed as capability; its feature map decides which command a job runs, and its repos
	 * resolve command files.
	 */
	private CockpitManagerConfig managerConfig;
	/**
	 * Created on the first getClient call from params and then reused.
	 */
	private RestApiClientBase client;
	/**
	 * Set lazily by onEvent; performRemoteOperation and processResult read it without creating it.
	 */
	private Gson gson;

	/**
	 * Loaded by reloadConfig through SchedulerCommand.prepareWorker; its external key is required
	 * for topic jobs.
	 */
	private IWORKERWorker workerConfig;

	private List<String> timestampsProcessed;

	/**
	 * Handles an incoming worker message.
	 * 
	 * @param event
	 */
	public void onEvent(CockpitWorkerMessage event) {
		
		// load worker configuration
		if (workerConfig == null) {
			reloadConfig();
		}

		// prepare gson instance
		if (gson == null) {
			gson = GsonCockpit.createDefault();
		}

		LOGGER.info("Incoming message: {}", event.getMessageId());
		String jobWorkerKey = null;
		// Taken from the shared REST client, so the about reply and the remote-operation calls
		// both use the connection built from params.
		CockpitHttpClient remoteOpClient = getClient().getClient();
		
		String resultString = null;
		// direct operation requested by the remote worker
		if (event.getRemoteWorkerRequestDefinition() != null) {
			Object result = null;
			RestAdapterClient adapter = new RestAdapterClient();
			// Only "about" produces a result; any other method leaves result null, and nothing is
			// posted.
			switch (event.getRemoteWorkerRequestDefinition().getRequestMethod()) {
			case "about":
				CockpitHttpResponse<IDTXContentProvider> about = adapter.getAbout(event.getRemoteWorkerRequestDefinition().getApplicationContext());
				if (about.isSuccess()) {
					result = about.getResult();
					resultString = gson.toJson(result);
				}
				break;
			default:
				break;
			}
			if (result != null) {
				// The request id in the path ties the posted JSON to the request it answers.
				String remoteOpBaseUrl = "/cockpit/service/rest/remoteadapter/result/" + event.getRemoteWorkerRequestDefinition().getRequestId();
				CockpitHttpResponse<String> post = remoteOpClient.post(remoteOpBaseUrl, resultString, null, null);
				if (post.isSuccess()) {
					LOGGER.info("result returned");
				} else {
					LOGGER.error("Result failed");
				}
			}
		}
		
		// jobs on adapter identified by message id "remoteOperation" and availability on adapter with that specific remoteOperationId
		if (StringUtils.startsWithIgnoreCase(event.getMessageId(), "remoteOperation")) {
			if (event.getParams() != null && event.getParams().containsKey("remoteOpId")) {
				String remoteOpId = event.getParams().get("remoteOpId").toString();
				// trim surrounding whitespace from the id
				remoteOpId = StringUtils.trim(remoteOpId);
				
				// check for command/operation to be performed
				String remoteOpBaseUrl = "/cockpit/service/rest/workerapp/remoteop/" + remoteOpId + "/" + getParams().getConfigWorker();
				String remoteOpCheckUrl = remoteOpBaseUrl + "/start";

				Map<String, Object> messageParams = Maps.newHashMap();
				// messageParams only feeds the log event written when no command matches.
				messageParams.put("remoteOpUrl", remoteOpCheckUrl);

				CockpitRemoteCommand remoteCommand = null;
				CockpitManagerFeature remoteFeature = null;
				CockpitListenerEvent remoteCommandListenerEvent = null;
				String remoteCommandId = null;
				String remoteCommandKey = null;

				boolean isTopic = false;

				CockpitGenericData remoteCommandParams = null;

				try {

					// fetch the job execution for this remote operation
					CockpitRestResponse<WORKERJobExecutionImpl> commandResponse = performRemoteOperation(remoteOpClient, remoteOpCheckUrl);

					// Any exception thrown in this block is logged by the catch below; whatever
					// was set before the exception still decides whether a command is invoked.
					if (commandResponse.isSuccess() && commandResponse.getResult() != null && commandResponse.getResult().getExecuteJob() != null) {
						jobWorkerKey = commandResponse.getResult().getExecuteJob().getJobKeyWorker();
						if (StringUtils.isBlank(jobWorkerKey)) {
							LOGGER.warn("The Job Key that was returned was empty. Please restart the worker to reinitialize the job definitons (external key from backend call was: {})", commandResponse.getResult().getExecuteJob().getObjexternalkey());
						}

						// determine if this request is a topic remote op or a remote command and get the associated entry from capability
						if (getCapability() != null && getCapability().getFeatures() != null) {
							WorkerJobType jobType = commandResponse.getResult().getExecuteJob().getJobType();
							if (jobType != null) {
								messageParams.put("jobType", jobType.name());
							}
							// A feature is used only if its key equals jobWorkerKey ignoring case
							// and one of its available entries equals the job type name ignoring
							// case. Example: job type TOPIC, jobWorkerKey "backup", and feature
							// "BACKUP" with available ["topic"] give isTopic true. If onExecute is
							// set, that feature also yields a listener event; without it, the
							// feature id becomes remoteCommandId. A later match overwrites earlier
							// values.
							for (Map.Entry<String, CockpitManagerFeature> feature : this.getCapability().getFeatures().entrySet()) {
								if (feature.getValue().getAvailable() != null && !feature.getValue().getAvailable().isEmpty()) {
									if (jobType != null && StringUtils.equalsIgnoreCase(feature.getKey(), jobWorkerKey)) {
										for (String featureFor : feature.getValue().getAvailable()) {
											switch (jobType) {
											case TOPIC:
												if (StringUtils.equalsIgnoreCase(jobType.name(),featureFor)) {
													isTopic = true;
													if (feature.getValue().getOnExecute() != null) {
														// Round-tripping through JSON converts the onExecute
														// value into a new CockpitListenerEvent instance.
														remoteCommandListenerEvent = gson.fromJson(gson.toJson(feature.getValue().getOnExecute()), CockpitListenerEvent.class);
														remoteFeature = feature.getValue();
														remoteCommandKey = feature.getKey();
														// continue moves on to the next available entry of
														// the same feature.
														continue;
													} else {
														remoteCommandId = feature.getValue().getId();
														remoteFeature = feature.getValue();
														remoteCommandKey = feature.getKey();
														continue;
													}	
												}
												break;
											default:
												// Non-topic job types record the key and the event
												// or id but not remoteFeature, so invokeCommand
												// receives a null feature for them.
												if (StringUtils.equalsIgnoreCase(jobType.name(),featureFor)) {
													isTopic = false;
													if (feature.getValue().getOnExecute() != null) {
														remoteCommandListenerEvent = gson.fromJson(gson.toJson(feature.getValue().getOnExecute()), CockpitListenerEvent.class);
														remoteCommandKey = feature.getKey();
														continue;
													} else {
														remoteCommandId = feature.getValue().getId();
														remoteCommandKey = feature.getKey();
														continue;
													}	
												}
											}
										}
										continue;
									}
								} else {
									LOGGER.error("Feature " + feature.getKey() +  " does not have available assignments");
								}
							}
						} 
						// True when neither a non-blank command id nor a listener event was found;
						// the failure is logged locally and as a technical event carrying
						// messageParams.
						if (!StringUtils.isNotBlank(remoteCommandId) && remoteCommandListenerEvent == null) {
							LOGGER.error("Command for worker key {} not found.", jobWorkerKey);
							LogUtils.logEvent(params, Audience.TECH, "login", Severity.ERROR, Status.FAILURE_CANCELLED, "WORKER-COMMANDNOTFOUND", "Command for worker key " + jobWorkerKey + " not found.", "", messageParams);
						} else {
							remoteCommand = new CockpitRemoteCommand();
							if (StringUtils.isNotBlank(remoteCommandId)) {
								remoteCommand.setId(remoteCommandId);
								messageParams.put("remoteCommand", remoteCommandId);
							}
							
							// Job params are used only when they are JSON. Entries from their data
							// list are copied in order into the command params, which
							// invokeCommand turns into environment values and arguments.
							if (JsonUtils.isJson(commandResponse.getResult().getJobParams())) {
								remoteCommandParams = gson.fromJson(commandResponse.getResult().getJobParams(), CockpitGenericData.class);

								List<CockpitGenericDataEntry> remoteCommandEntries = Lists.newArrayList();
								if (remoteCommandParams != null && remoteCommandParams.getData() != null) {
									for (CockpitGenericDataEntry dataEntry : remoteCommandParams.getData()) {
										remoteCommandEntries.add(dataEntry);
									}
									remoteCommand.setParams(remoteCommandEntries);
								}
							}
						}
					} else {
						LOGGER.error("Job not retrieved");
					}

				} catch (Exception e) {
					LOGGER.error("Error: ", e);
				}

				// Both branches call invokeCommand the same way; invokeCommand itself chooses
				// topic, event or command-file handling from isTopic and listenerEvent.
				if (remoteCommand != null && StringUtils.isNotBlank(remoteCommand.getId())) {
					invokeCommand(remoteCommandKey, remoteFeature, remoteCommandListenerEvent, remoteCommand, remoteOpClient, remoteOpBaseUrl, null, isTopic);
				} else if (remoteCommandListenerEvent != null) {
					invokeCommand(remoteCommandKey, remoteFeature, remoteCommandListenerEvent, remoteCommand, remoteOpClient, remoteOpBaseUrl, null, isTopic);
				} else {
					LOGGER.warn("No remoteCommandId or remoteCommandListenerEvent found");
				}

			} else {
				LOGGER.warn("remoteOpId param is missing");
			}
		}
	}

	/**
	 * Polls the check URL until the response holds a job with an execute job, for at most 30
	 * attempts. A parsed response without an execute job waits 1 second before the next try, while
	 * a non-success status or an exception retries without a pause. The returned response is the
	 * last one parsed, which may be null or incomplete after the attempts run out.
	 */
	private CockpitRestResponse<WORKERJobExecutionImpl> performRemoteOperation(CockpitHttpClient remoteOpClient, String remoteOpCheckUrl) {
		IMapResult<Object> remoteOpMapResult = new MapResult<>();
		CockpitHttpResponse<String> remoteOpDetails = null;
		CockpitRestResponse<WORKERJobExecutionImpl> workerResponse = null;

		boolean jobExecutionResult = false;
		boolean jobContinue = true;
		int i = 0;

		do {
			try {
				remoteOpDetails = remoteOpClient.get(remoteOpCheckUrl, remoteOpMapResult);
				if (remoteOpDetails.isSuccess()) {
					Type collectionType = new TypeToken<CockpitRestResponse<WORKERJobExecutionImpl>>() {
					}.getType();
					workerResponse = gson.fromJson(remoteOpDetails.getResult(), collectionType);

					if (workerResponse != null && remoteOpDetails.isSuccess() && workerResponse.getResult() != null && workerResponse.getResult().getExecuteJob() != null) {
						jobExecutionResult = true;
					} else {
						LOGGER.info("Job Execution not retrieved - wait for 1 second");
						Thread.sleep(1000L);
					}
				}
			} catch (Exception e) {
				LOGGER.error("Error occured: {}", e);
				if (workerResponse != null && workerResponse.getResult() != null) {
					if (workerResponse.getResult().getExecuteJob() != null) {
						LOGGER.error("Response with execute Job: {}", remoteOpDetails.getResult());
					} else {
						LOGGER.error("Response without execute Job: {}", remoteOpDetails.getResult());
					}
				}
			}
			// The counter grows only on attempts without a result. Example: 29 empty attempts
			// leave i at 29; the 30th makes ++i equal 30 and ends the loop.
			if (jobExecutionResult == false && ++i >= 30) {
				jobContinue = false;
				LOGGER.error("Skip job execution attempt after {} retries", i);
			}
		} while (jobExecutionResult == false && jobContinue == true);

		return workerResponse;
	}

	/**
	 * Runs a resolved command and reports its outcome through processResult when remoteOpBaseUrl
	 * is not blank. Handling is chosen in this order: topic jobs go to external task processing;
	 * otherwise a listener event goes to ManagerEventProcessor with a fresh client; otherwise the
	 * command id is resolved to a file in the configured repos and executed locally. The returned
	 * response is the one that was reported.
	 */
	public CockpitHttpResponse<CockpitGenericData> invokeCommand(String commandKey, CockpitManagerFeature feature, CockpitListenerEvent listenerEvent, CockpitRemoteCommand remoteCommand, CockpitHttpClient remoteOpClient, String remoteOpBaseUrl, CockpitGenericDataHierarchy inputData, boolean isTopic) {
		// prepare - in case command operation will require items from local
		// system (like password)

		if (workerConfig == null && !params.isSkipWebsocket()) {
			reloadConfig();
		}

		Map<String, Object> envp = Maps.newHashMap();
		List<String> commandLineArgs = Lists.newArrayList();

		// Remote command params take precedence: each non-null value becomes an environment entry
		// and, in order, a command-line argument. Listener event params are used only when there
		// is no command or it has no params, and they fill the environment only.
		if (remoteCommand != null && remoteCommand.getParams() != null) {
			for (CockpitGenericDataEntry param : remoteCommand.getParams()) {
				// TBD replace placeholders with local system secrets
				if (param.getValue() != null) {
					envp.put(param.getKey(), param.getValue());
					commandLineArgs.add(param.getValue().toString());
				}
			}
		} else if (listenerEvent != null && listenerEvent.getParams() != null) {
			for (Map.Entry<String, Object> eventParam : listenerEvent.getParams().entrySet()) {
				envp.put(eventParam.getKey(), eventParam.getValue().toString());
			}
		}

		ProcessCommand command = new ProcessCommand();
		CockpitHttpResponse<CockpitGenericData> executeCommandResult = new CockpitHttpResponse<>();

		// convert parameters to Array as well
		String[] commandLineArray = commandLineArgs.toArray(new String[0]);

		if (isTopic) {
			if (workerConfig != null && StringUtils.isNotBlank(workerConfig.getObjexternalkey())) {
				// External tasks are fetched twice, 500 ms apart. Data entries from a successful
				// second fetch are appended to the first result, so the returned result holds both
				// rounds.
				executeCommandResult = command.processExternalTasks(params, managerConfig, commandKey, workerConfig.getObjexternalkey(), remoteCommand.getId(), feature, listenerEvent);
				LOGGER.info("Query external tasks again for topic {} after 500ms", commandKey);
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				CockpitHttpResponse<CockpitGenericData> executeCommandResultRetry = command.processExternalTasks(params, managerConfig, commandKey, workerConfig.getObjexternalkey(), remoteCommand.getId(), feature, listenerEvent);
				if (executeCommandResultRetry != null && executeCommandResultRetry.isSuccess() && executeCommandResultRetry.getResult() != null && executeCommandResultRetry.getResult().getData() != null) {
					for (CockpitGenericDataEntry resultDataEntry : executeCommandResultRetry.getResult().getData()) {
						executeCommandResult.getResult().addDataEntry(resultDataEntry);
					}
				}
			} else {
				LOGGER.error("Worker job details could not be retrieved.");
			}
		} else if (listenerEvent != null) {
			RestApiClientBase client = ClientUtils.getClient(params, null, null);
			executeCommandResult = ManagerEventProcessor.processEvent(feature, listenerEvent, params, "onExecute", null, null, client, envp, inputData);
		} else {
			// resolveCommand maps the command id to a file using the manager config's repos; envp
			// and the argument array built above are passed to the execution.
			String commandFile = ManagerConfigUtils.resolveCommand(managerConfig.getRepos(), remoteCommand.getId());
			executeCommandResult = command.executeCommand(commandFile, envp, commandLineArray);
		}

		// upload to remote operations api
		if (StringUtils.isNotBlank(remoteOpBaseUrl)) {
			processResult(executeCommandResult, remoteOpClient, remoteOpBaseUrl);
		} else {
			LOGGER.debug("Will not upload results to Cockpit as remote operations base url is unset");
		}

		return executeCommandResult;
	}

	/**
	 * Posts the result data as JSON to the base URL plus /success when execution succeeded, and to
	 * /failed otherwise. A failed upload is only logged; nothing is retried or thrown.
	 */
	private void processResult(CockpitHttpResponse<CockpitGenericData> executeCommandResult, CockpitHttpClient remoteOpClient, String remoteOpBaseUrl) {
		if (executeCommandResult.isSuccess()) {
			CockpitGenericData resultData = executeCommandResult.getResult();
			String resultJson = gson.toJson(resultData);
			// upload to remote operations api as success
			String url = remoteOpBaseUrl + "/success";
			IMapResult<Object> remoteOpMapResult = new MapResult<>();
			CockpitHttpResponse<String> post = remoteOpClient.post(url, resultJson, "application/json", remoteOpMapResult);
			if (!post.isSuccess()) {
				LOGGER.error("Job could not be set to completed: {}", post.getResponse());
			}
		} else {
			// The error detail is the value of the first data entry keyed "stderror", ignoring
			// case; without such an entry, this placeholder text is kept.
			Object errorDetails = "- no details available -";
			if (executeCommandResult.getResult() != null && executeCommandResult.getResult().getData() != null && !executeCommandResult.getResult().getData().isEmpty()) {
				for (CockpitGenericDataEntry responseDetail : executeCommandResult.getResult().getData()) {
					if (StringUtils.equalsIgnoreCase(responseDetail.getKey(), "stderror")) {
						errorDetails = responseDetail.getValue();
						break;
					}
				}
			}

			CockpitGenericData resultData = executeCommandResult.getResult();
			String resultJson = gson.toJson(resultData);
			// upload error to remote operations api
			String exceptionReference = RandomStringUtils.randomAlphanumeric(10);
			String url = remoteOpBaseUrl + "/failed?exceptionReference=" + exceptionReference;
			IMapResult<Object> remoteOpMapResult = new MapResult<>();
			CockpitHttpResponse<String> post = remoteOpClient.post(url, resultJson, "application/json", remoteOpMapResult);
			if (!post.isSuccess()) {
				LOGGER.error("Job could not be set to completed: {}", post.getResponse());
			}

			LOGGER.error("#{}: Command failed: {}", exceptionReference, errorDetails);
		}
	}

	/**
	 * Rebuilds workerConfig from the current params; onEvent and invokeCommand call it lazily when
	 * workerConfig is null.
	 */
	public void reloadConfig() {
		// prepare the worker configuration
		SchedulerCommand command = new SchedulerCommand();
		this.workerConfig = command.prepareWorker(getParams());
	}

	public ConsoleParams getParams() {
		return params;
	}

	public void setParams(ConsoleParams params) {
		this.params = params;
	}

	public IWORKERWorker getWorkerConfig() {
		return workerConfig;
	}

	public void setWorkerConfig(IWORKERWorker workerConfig) {
		this.workerConfig = workerConfig;
	}

	/**
	 * Created empty on first access or after being set to null, so this getter never returns null.
	 */
	public List<String> getTimestampsProcessed() {
		if (this.timestampsProcessed == null) {
			this.timestampsProcessed = Lists.newArrayList();
		}
		return timestampsProcessed;
	}

	public void setTimestampsProcessed(List<String> timestampsProcessed) {
		this.timestampsProcessed = timestampsProcessed;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * Capability is the manager config under another name; the feature lookup in onEvent and the
	 * command resolution in invokeCommand read it.
	 */
	public CockpitManagerConfig getCapability() {
		return managerConfig;
	}

	public void setCapability(CockpitManagerConfig capability) {
		this.managerConfig = capability;
	}

	/**
	 * Built once from params on the first call; later changes to params do not rebuild it unless
	 * setClient replaces it.
	 */
	public RestApiClientBase getClient() {
		if (this.client == null) {
			this.client = ClientUtils.getClient(params, null, null);
		}
		return client;
	}

	public void setClient(RestApiClientBase client) {
		this.client = client;
	}

}
