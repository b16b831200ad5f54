/*
 * Handles commands with the "ga" prefix, of which only "executeaction" is recognised. run loads a
 * credentials profile to build a logging ApplicationContext, then hands the event to
 * executeAction. executeAction runs only those event steps whose itemIdentifier appears in the
 * incoming data's matchedRules, optionally pausing before and after each one. It dispatches
 * MESSAGESIGNAL steps to sendMessageSignal, which builds a message body from "C365::BODY"-prefixed
 * step parameters. Problems are recorded with setError on one shared response while processing
 * continues, so later steps still run after an earlier error.
 */
package com.welvoza.manager.commander.commands.genericaction;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.model.managerdbcommands.messages.MessageSignalHelper;
import com.welvoza.manager.commander.utils.CustomProperties;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.promind.adapter.facade.AdapterLogger;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.RestApiClientBase;
import io.promind.communication.http.exception.ConfigException;
import io.promind.communication.http.logging.slack.SlackCommands;
import io.promind.communication.http.logging.slack.SlackMessage;
import io.promind.communication.http.logging.slack.message.Attachment;
import io.promind.communication.http.logging.slack.message.Block;
import io.promind.logging.ICockpitLogger;
import io.promind.logging.ILogEntry;
import io.promind.logging.logger.DefaultLogger;
import io.promind.logging.model.Audience;
import io.promind.logging.model.LogLevel;
import io.promind.logging.model.Operation;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles generic actions<br>
 * 
 */
public class GenericActionCommands extends ManagerCommandBase implements IManagerCommand {
	
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(GenericActionCommands.class);

	private RestApiClientBase client; 
	
	@Override
	public Help getHelp() {
		// The help entry has only a title in German and English, with no snippets or parameters.
		return new Help("ga", "Generische Aktion", "", "Generic Action", "");
	}
	
	
	public GenericActionCommands(RestApiClientBase client) {
		this.client = client;
	}
	
	
	@Override
	public String getCommandPrefix() {
		return "ga";
	}
	
	
	@Override
	public CockpitHttpResponse<CockpitGenericData> run(
			String command, 
			ConsoleParams params, 
			CockpitManagerFeature feature, 
			CockpitListenerEvent event, 
			List<CockpitAdapterDataEntry> incomingDataList, 
			CockpitAdapterDataEntry incomingData, 
			CockpitGenericDataHierarchy incomingDataParent) {
		
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
		String credentialsGroup = event.getCredentials();

		//### Load and parse the properties file
		Map<String, String> cockpitProps;
		try {
			// Unlike the unknown-command case, a missing profile makes run return null rather than
			// a response object.
			cockpitProps = PropertiesHandler.getPropertiesForProfile(params, credentialsGroup);
		} catch (ConfigException e) {
			LOGGER.error("Error reading properties " + credentialsGroup);
			return null;
		}

		// extLogging defaults to an empty string when absent. Together with the custom
		// "extLoggingParams" map and a TRACE-level DefaultLogger, it forms the context used by
		// every AdapterLogger call below.
		String extLogging = (String) ParamUtils.getParam(cockpitProps, "extLogging", "");
		Map<String, String> extLoggingParams = CustomProperties.getCustomPropertyMap(cockpitProps, "extLoggingParams");
		ICockpitLogger logger = new DefaultLogger();
		logger.init(LogLevel.TRACE, null);
		ApplicationContext applicationContext = new ApplicationContext("", "", null, null, 0, null, "", "", "", logger, extLogging, extLoggingParams);
		
		String execute = command;
		// The prefix and colon are removed and the rest is lowercased, e.g. "ga:executeAction"
		// becomes "executeaction", so the action name matches regardless of letter case.
		execute = StringUtils.replace(execute, this.getCommandPrefix() + ":", "");
		
		//### Execute commands
		execute = execute.toLowerCase();
		// An unknown action is only logged, and the empty response created at the start of run is
		// returned.
		switch(execute) {
			case "executeaction": response = executeAction(params, event, incomingData, incomingDataList, applicationContext); 	break;
			default: 
				LOGGER.error("{} not known in {}", execute, this.getCommandPrefix());
				break;
		}
		
		return response;
	}
	
	
	
	/**
	 * Exectue the generic action
	 * 
	 * @param event
	 * @return
	 */
	@SuppressWarnings({ "serial" })
	public CockpitHttpResponse<CockpitGenericData> executeAction(ConsoleParams params, CockpitListenerEvent event, CockpitAdapterDataEntry incomingData, List<CockpitAdapterDataEntry> incomingDataList, ApplicationContext applicationContext) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
		// The response starts as a success; later problems call setError on it without stopping
		// the remaining steps.
		response.setSuccess("");
		
		// Null incoming data returns the success response without writing any log entry.
		if (incomingData != null) {
			ILogEntry executeActionLog = AdapterLogger.start(applicationContext, LOGGER, "Enter method: genericAction");
			// A non-empty parentLogItemIdentifier links this log entry to the caller's log item.
			String parentLogEntryIdentifier = incomingData.get("parentLogItemIdentifier").toString();
			if (parentLogEntryIdentifier != null && !parentLogEntryIdentifier.isEmpty())
				executeActionLog.setItemIdentifier(parentLogEntryIdentifier);
			
			// Without matchedRules no step can qualify, so the method logs this and returns the
			// success response.
			if (incomingData.get("matchedRules") == null) {
				AdapterLogger.log(executeActionLog, applicationContext, null, null, null, Audience.USER, UUID.randomUUID().toString(), "No matchedRules params present");
				return response;
			}
			
			// matchedRules is a collection of step itemIdentifiers (a list when it comes as JSON).
			// Only steps listed in it are executed.
			HashSet<String> rulesMatched = new HashSet<>((Collection<String>) incomingData.get("matchedRules"));
			// The HashSet gives fast membership checks and ignores duplicate identifiers in the
			// list.
			if(rulesMatched != null) {
				ILogEntry genericActionLog = AdapterLogger.log(executeActionLog, applicationContext, null, null, null, Audience.USER, UUID.randomUUID().toString(), "Generic Action Commands Called, evaluating steps...");
				
				// -1 means no pause. Parsed values are milliseconds for Thread.sleep, so "1500"
				// pauses 1.5 seconds before and/or after each matched step. A value that fails to
				// parse records an error and leaves the pause off.
				int waitBeforeAction = -1;
				int waitAfterAction = -1;
				String waitBeforeActionParam = (String)ParamUtils.getParam(event.getParams(), "waitBeforeAction", null);
				String waitAfterActionParam = (String)ParamUtils.getParam(event.getParams(), "waitAfterAction", null);
				
				if(StringUtils.isNotBlank(waitBeforeActionParam)) {
					try {
						waitBeforeAction = Integer.parseInt(waitBeforeActionParam);
					} catch(NumberFormatException e) {
						AdapterLogger.exception(genericActionLog, applicationContext, Operation.GENERIC, Audience.USER, UUID.randomUUID().toString(), "Can't parse waitBeforeAction param", e);
						response.setError("Can't parse waitBeforeAction param");
					}
				}
				
				if(StringUtils.isNotBlank(waitAfterActionParam)) {
					try {
						waitAfterAction = Integer.parseInt(waitAfterActionParam);
					} catch(NumberFormatException e) {
						AdapterLogger.exception(genericActionLog, applicationContext, Operation.GENERIC, Audience.USER, UUID.randomUUID().toString(), "Can't parse waitAfterAction param", e);
						response.setError("Can't parse waitAfterAction param");
					}
				}
				
				
				// Steps are processed in list order, and each step map is expected to carry both
				// itemIdentifier and actionType.
				List<Map<String, Object>> steps = event.getSteps();
				if(steps != null && steps.size() > 0) {
					for (Map<String, Object> step: steps) {
						String itemIdentifier = step.get("itemIdentifier").toString();
						String actionType = step.get("actionType").toString();
						
						// Steps whose identifier is not among the matched rules are skipped
						// entirely, including their pauses.
						if(actionType != null && itemIdentifier != null && rulesMatched.contains(itemIdentifier)) {
							ActionType action = null; 
							try { 
								// valueOf needs the exact constant name, letter case included. An
								// unknown name records an error and leaves action null, but the
								// step's pauses still happen and nothing is dispatched.
								action = ActionType.valueOf(actionType.toString()); 
							} catch (Exception e) { 
								AdapterLogger.exception(genericActionLog, applicationContext, Operation.GENERIC, Audience.USER, UUID.randomUUID().toString(), "Invalid ActionType found in steps.", e);
								response.setError("Invalid ActionType found in steps.");
							}
							
							//Prepare the env params to be able to feed the commands with them
							Map<String, Object> myEnvParams = evaluateVelocityInMap(step, incomingData, false);
							
							if (waitBeforeAction > 0) {
								try {
									// An interrupt only ends the pause early; the exception is
									// swallowed, so the interrupt flag stays cleared and the loop
									// continues.
									Thread.sleep(waitBeforeAction);
								} catch (InterruptedException ex) { } // sleep over		
							}
							
							if(action != null) {
								// Only MESSAGESIGNAL triggers work; any other ActionType constant
								// falls to the empty default.
								switch (action) {
									case MESSAGESIGNAL: sendMessageSignal(myEnvParams, params, event, response, genericActionLog, applicationContext); break;
									default: break;
								}
							}
							
							if (waitAfterAction > 0) {
								try {
									Thread.sleep(waitAfterAction);
								} catch (InterruptedException ex) { } // sleep over						
							}
						}
					}
				} else {
					// No steps is logged as an exception, but the response is not marked as an
					// error.
					AdapterLogger.exception(genericActionLog, applicationContext, Operation.GENERIC, Audience.USER, UUID.randomUUID().toString(), "No defined steps provided.", null);
				}
			}
		}

		return response;
	}
	
	
	/** 
	 * Send the message signal with the body params taken from the env params
	 * 
	 * @param myEnvParams
	 * @param params
	 * @param event
	 */
	private void sendMessageSignal(Map<String, Object> myEnvParams, ConsoleParams params, CockpitListenerEvent event, CockpitHttpResponse<CockpitGenericData> response, ILogEntry log, ApplicationContext applicationContext) { 	
		// A step without messageSignalName sends nothing and records an error on the shared
		// response.
		if(myEnvParams.containsKey("messageSignalName")) {
			String signalName = myEnvParams.get("messageSignalName").toString();
			AdapterLogger.log(log, applicationContext, null, null, null, Audience.USER, UUID.randomUUID().toString(), "Executing a 'sendMessageSignal' action to: " + signalName);
			
			// Keeps entries whose key starts with "C365::BODY" and renames each to the text after
			// the last "::", e.g. "C365::BODY::orderId" becomes "orderId". Two keys with the same
			// short name make Collectors.toMap throw IllegalStateException, and a null value makes
			// it throw NullPointerException.
			Map<String, Object> bodyparams = myEnvParams.entrySet().stream()
				.filter(param -> param.getKey().startsWith("C365::BODY"))
				.collect(Collectors.toMap(entry -> entry.getKey().substring(entry.getKey().lastIndexOf("::") + 2), Map.Entry::getValue));
			
			// An empty body is only logged; the signal is still sent below with the empty map.
			if(bodyparams == null || bodyparams.size() == 0)
				AdapterLogger.log(log, applicationContext, null, null, null, Audience.USER, UUID.randomUUID().toString(), "sendMessageSignal: Body params could not be parsed or are empty.");
			
			// The signal name, the body map, the console params and the event are handed to
			// MessageSignalHelper, which performs the actual send.
			MessageSignalHelper.sendMessageSignal(signalName, bodyparams, params, event);
			AdapterLogger.log(log, applicationContext, null, null, null, Audience.USER, UUID.randomUUID().toString(), "sendMessageSignal:" + signalName + ":" + bodyparams);
		} else {
			AdapterLogger.exception(log, applicationContext, Operation.GENERIC, Audience.USER, UUID.randomUUID().toString(), "sendMessageSignal FAILED: Missing a message signal name param.", null);
			response.setError("Message signal name is missing");
		}
	}
	
	
	
	/**
	 * Send message to a slack channel
	 * @param myEnvParams
	 * 
	 * @param event
	 * @param response
	 */
	private void sendSlackMessage(Map<String, Object> myEnvParams, CockpitListenerEvent event, CockpitHttpResponse<CockpitGenericData> response) {
		// The webhook value comes from the event params, not the properties profile, and an absent
		// value defaults to an empty string.
		String slackWebhook = (String)ParamUtils.getParam(event.getParams(), "slackWebhook", "");
		if(slackWebhook != null && !slackWebhook.isEmpty()) {
			// The parameter holds only the path part that follows the Slack incoming-webhook base
			// address.
			String webhookUrl = "https://hooks.slack.com/services/" + slackWebhook;
			SlackCommands slack = new SlackCommands();
			
			if(myEnvParams.get("body") != null) {
				 Gson gson = GsonCockpit.createDefault();
				 Map<String, Object> bodyData = null;
				 // The body must be a JSON object string; it is parsed into a generic map whose
				 // keys choose the message parts below.
				 bodyData = gson.fromJson(myEnvParams.get("body").toString(), new TypeToken<Map<String, Object>>() {}.getType() );
				 
				 SlackMessage message = new SlackMessage();
				 if(bodyData.get("text") != null)
					 message.setText(bodyData.get("text").toString());

				 if(bodyData.get("blocks") != null) {
					 // Blocks and attachments are converted again from the string form of the
					 // parsed value into typed lists.
					 List<Block> blocks = gson.fromJson(bodyData.get("blocks").toString(), new TypeToken<List<Block>>() {}.getType() );
					 message.setBlocks(blocks);
				 }
				 
				 if(bodyData.get("color") != null) 
					 message.setColor(bodyData.get("color").toString());

				 if(bodyData.get("attachments") != null) {
					 List<Attachment> attachments = gson.fromJson(bodyData.get("attachments").toString(), new TypeToken<List<Attachment>>() {}.getType() );
					 message.setAttachments(attachments);
				 }
				 
				// The message is sent only when both the webhook and the body are present;
				// otherwise one of the two errors below is set.
				slack.sendMessage(webhookUrl, message);
			} else {
				response.setError("Message body not provided");
			}
		} else {
			response.setError("Missing slack webhook params");
		}
	}
}
