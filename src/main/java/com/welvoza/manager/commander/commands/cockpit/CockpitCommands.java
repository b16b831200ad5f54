/*
 * Dispatches manager commands with the prefix "c365" to handlers that call the remote cockpit REST
 * API. The shared RestApiClientBase passed to the constructor serves uploads, object reads, posts
 * and template evaluation. The logging, signalling and health-check handlers instead build their
 * own HTTP client from the event's credentials. Most handlers take their inputs from the event's
 * parameter map, and several add "event", "record" or similar entries to that map, so the map is
 * shared, mutable state across calls. Each handler wraps the server reply in a CockpitHttpResponse
 * of CockpitGenericData, which run returns to the caller.
 */
package com.welvoza.manager.commander.commands.cockpit;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.ProcessCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.commands.cmd.CommandValues;
import com.welvoza.manager.commander.commands.cockpit.tools.CockpitHelper;
import com.welvoza.manager.commander.model.OutputConversion;
import com.welvoza.manager.commander.utils.ClientUtils;
import com.welvoza.manager.commander.utils.ManagerConfigUtils;
import com.welvoza.manager.commander.utils.OutputConversionUtils;
import com.welvoza.manager.commander.utils.VelocityTools;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.promind.adapter.facade.domain.module_1_1.comm.comm_email.COMMEMailImpl;
import io.promind.adapter.facade.domain.module_1_1.content.content_document.CONTENTDocumentImpl;
import io.promind.adapter.facade.domain.module_1_1.procex.procex_executionstore.PROCEXExecutionStoreImpl;
import io.promind.adapter.facade.domain.module_1_1.role.role_supplier.IROLESupplier;
import io.promind.adapter.facade.domain.module_1_1.role.role_supplier.ROLESupplierImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;
import io.promind.adapter.facade.domain.module_1_1.system.system_objectclass.ISYSTEMObjectClass;
import io.promind.adapter.facade.domain.module_3_1.services.service_healthcheckentry.ISERVICEHealthCheckEntry;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.ObjectRef;
import io.promind.adapter.facade.model.apps.organizationapp.BusinessUnitAssignment;
import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerConfig;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.adapter.facade.model.metrics.CockpitKpiValue;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.facade.data.CockpitRestResponse;
import io.promind.communication.facade.result.IMapResult;
import io.promind.communication.facade.result.MapResult;
import io.promind.communication.http.CockpitHttpClient;
import io.promind.communication.http.CockpitRemoteClient;
import io.promind.communication.http.RequestType;
import io.promind.communication.http.RestApiClientBase;
import io.promind.logging.ILogEntry;
import io.promind.logging.model.LogEntry;
import io.promind.logging.model.Status;
import io.promind.utils.ClassUtils;
import io.promind.utils.FileUtils;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command handler for the "c365" prefix. run is the single entry point for the switch-based
 * commands, while the public helpers for uploads, reference JSON and signalling can also be called
 * directly.
 */
public class CockpitCommands  extends ManagerCommandBase implements IManagerCommand {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(CockpitCommands.class);
	/**
	 * Shared client for uploads, getById, postForId, process starts and template evaluation. The
	 * log, health-check and signalProcess paths build a separate client from the event's
	 * credentials instead of using this one.
	 */
	private RestApiClientBase client;

	@Override
	public Help getHelp() {
	    // Each snippet carries a German and an English title and description. Only upload-content,
	    // start-process, log-event-from-file and invoke-and-process-result are described here,
	    // although run dispatches more commands.
	    Help help = new Help("c365","Cockpit365 Befehle","","Cockpit365 commands","");
	    help.addHelpSnippet("upload-content", "Inhalt an Cockpit365 übergeben", "Lädt eine Datei in Cockpit365 hoch","Upload file to Cockpit365","Upload a file to Cockpit365");
	    help.addHelpSnippet("start-process", "Prozess starten", "Startet den Prozess mit der Prozess ID <key>","Start process","Starts the process with process id <key>");
	    help.addHelpSnippet("log-event-from-file", "Log Datei übergeben", "Übergibt die aktuelle Log Datei an Cockpit365.","Send Log file to Cockpit365","Uploads the log file to Cockpit365");
	    help.addHelpSnippet("invoke-and-process-result", "Service aufrufen und Ergebnis verarbeiten", "Ruft das Cockpit365 Service am Endpunkt <key> auf und verarbeitet das Ergebnis. Dadurch können beispielsweise aus einem Service Ergebnis Dateien erstellt und abgelegt werden.","Invoke service and process result","Invoke the Cockpit365 service at the endpoint <key> and processes the result.");
	    return help;
	}
	public CockpitCommands(RestApiClientBase client) {
		super();
		this.client=client;
	}
	
	@Override
	public String getCommandPrefix() {
		return "c365";
	}

	/**
	 * Gson serializes the input as a JSON string literal, adding surrounding quotes and escaping
	 * inner quotes. The two substring calls then trim the first character and, through the
	 * negative end index, the last one. For example, {"a":1} comes back as {\"a\":1}, ready to
	 * embed inside another JSON string value.
	 */
	public String toJson(String json) {
        Gson gson = GsonCockpit.createDefault();
        json = gson.toJson(json);
		json = StringUtils.substring(json, 1);
		json = StringUtils.substring(json, 0, -1);
		return json;
	}

	/**
	 * Builds a supplier whose identifier fills both identifier arguments and whose German subject
	 * is the given name, then posts it. On success it returns the escaped JSON of an ObjectRef
	 * holding the new cockpit id. On failure it returns an empty string.
	 */
	public String newRoleSupplierForRef(String contextKey, String identifier, String name) {
		String json = "";
		ObjectRef supplierResultRef = null;
		IROLESupplier supplier = new ROLESupplierImpl(contextKey,identifier, identifier);
		supplier.setSubjectMLString_de(name);
		CockpitHttpResponse<IBASEObject> supplierResult = client.getClient().postForId(supplier);
		if (supplierResult.isSuccess()) {
			supplierResultRef = new ObjectRef(supplierResult.getResult().getCockpitId());
			Gson gson = GsonCockpit.createDefault();
			json = gson.toJson(supplierResultRef);
			json = toJson(json);
		}
		return json;

	}

	/**
	 * Only a CockpitListenerEvent triggers an upload, and the upload runs without context key or
	 * record id. The escaped reference is wrapped in brackets, so a non-event argument yields
	 * "[]". A failed upload makes uploadAttachment return null, which Gson writes as null, so the
	 * result is "[null]".
	 */
	public String uploadFileForRef(Object eventObject) {
		String json = "";
		if (eventObject != null && eventObject instanceof CockpitListenerEvent) {
			CockpitListenerEvent event = (CockpitListenerEvent)eventObject;
			String fileLocationAbs = (String)ParamUtils.getParam(event.getParams(), CommandValues.FILELOCATIONABS.name(),null);
			String fileName = (String)ParamUtils.getParam(event.getParams(), CommandValues.FILENAME.name(),null);
			ObjectRef uploadAttachmentObjRef = uploadAttachment(fileLocationAbs, fileName,null,null);
			Gson gson = GsonCockpit.createDefault();
			json =gson.toJson(uploadAttachmentObjRef);
			json = toJson(json);
		}
		return "["+json+"]";
	}

	/**
	 * Reads the context key as given and the context record id after template evaluation against
	 * the event's params, then reads the three file parameters. It then dispatches on the command
	 * name. An unknown command is only logged, and the freshly constructed response is returned
	 * unchanged.
	 */
	@Override
	public CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params, CockpitManagerFeature feature, CockpitListenerEvent event,
													List<CockpitAdapterDataEntry> incomingDataList, CockpitAdapterDataEntry incomingData, CockpitGenericDataHierarchy incomingDataParent) {
		
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
		String cmd = getCommand(command);
		String contextKey = null;
		String contextRecordId = null;
		if (event.getParams()!=null) {			

			if (event.getParams().containsKey("contextKey")) {
				contextKey=event.getParams().get("contextKey").toString();
			}
			if (event.getParams().containsKey("contextRecordId")) {
				// The record id is evaluated as a template with the event params as context, so it
				// can be composed from other parameters of the same event.
				contextRecordId=VelocityTools.evaluate(event.getParams().get("contextRecordId").toString(), client, event.getParams());
			}
		}
		String fileLocationAbs = (String)ParamUtils.getParam(event.getParams(), CommandValues.FILELOCATIONABS.name(),null);
		String fileLocationRel = (String)ParamUtils.getParam(event.getParams(), CommandValues.FILELOCATIONREL.name(), null);
		String fileName = (String)ParamUtils.getParam(event.getParams(), CommandValues.FILENAME.name(), null);
		if (params.isDebug()) {
			LOGGER.info("fileLocationAbs: {}", fileLocationAbs);
			LOGGER.info("fileLocationRel: {}", fileLocationRel);
			LOGGER.info("fileName: {}", fileName);
		}

		switch (cmd) {
		case "upload-content":
			response = uploadContent(params, event, fileLocationAbs, fileLocationRel, fileName, contextKey, contextRecordId);
			break;
		case "start-process":
			// Retries starting the process up to five times, waiting a second between attempts.
			List<CockpitAdapterDataEntry> incomingDataListSet = filterIncomingData(incomingDataList, incomingData, event);
			// Every failed attempt is followed by a one-second sleep, including the last one, so a
			// start that never succeeds makes five calls and waits about five seconds. An
			// interrupt restores the thread's interrupt flag and stops retrying, leaving the last
			// failed response as the result.
			int retry = 5;
			while (retry > 0){
				response = startProcess(fileName, params, event, incomingData, incomingDataListSet);
				if (response.isSuccess())
					break;
				else {
					LOGGER.info("Retry starting process as previous attempt was unsuccessful");
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				retry--;
			}
			break;
		case "invoke-businessunitassignment":
			response = invokeBusinessUnitAssignment(fileName, event, incomingData);
			break;
		case "log-kpi-metrics":
			response = logKpiMetrics(event, incomingData);
			break;
		case "log-event":
			response = logEvent(params, event);
			break;
		case "log-event-from-file":
			response = logEventFromFile(params,fileLocationAbs, fileName, event);
			break;
		// Service status messages share the audit-log path of log-event, so both produce the same
		// kind of log entry.
		case "log-service-status":
			response = logEvent(params, event);
			break;
		case "process-signal":
			response = signalProcess(params, event);
			break;
		case "process-input":
			// process-input sends nothing to the server. It echoes every parameter except nested
			// listener events as a string entry in the result, under a FAILURE_CANCELLED status.
			response = new CockpitHttpResponse<CockpitGenericData>(); 
			response.setResponseStatus(Status.FAILURE_CANCELLED);
			if(event.getParams()!=null) {
				CockpitGenericData resultData = new CockpitGenericData();
				response.setResult(resultData);
				for(Map.Entry<String, Object> eventParam : event.getParams().entrySet()) {
					if(!(eventParam.getValue() instanceof CockpitListenerEvent)) {
						resultData.addDataEntry(eventParam.getKey(), eventParam.getValue().toString());
					}
				}
			}
			break;	
		case "invoke-and-process-result":
			response = invokeAndProcessResult(params, fileLocationAbs, fileName, event);
			break;
		case "check-health":
			response = performHealthCheck(params, event);
			break;
		case "process-return-error":
			response = processReturnError(incomingDataList,incomingData,incomingDataParent,event);
			break;
		case "get-jobs-for-topics":
			response = getJobsForTopics(params, event);
			break;
		default:
			LOGGER.error("{} not known in {}", cmd, getCommandPrefix());
			break;
		}

		return response;
	}

	/**
	 * Uploads the main file first. When that yields no reference, the returned response stays as
	 * constructed. Otherwise the result gets a cockpitId entry and SUCCESS status, optional
	 * attachments are uploaded, and, if a "set" map is present, the server object is fetched,
	 * filled by the templated setters and posted back. The order matters because the attachments
	 * map built first feeds both the document and the mail branch.
	 */
	private CockpitHttpResponse<CockpitGenericData> uploadContent(ConsoleParams params, CockpitListenerEvent event, String fileLocationAbs,
			String fileLocationRel, String fileName, String contextKey, String contextRecordId) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<CockpitGenericData>();

		ObjectRef result = uploadAttachment(fileLocationAbs, fileName,contextKey,contextRecordId);

		String postActions = null;
		if(result!=null) {
			CockpitGenericData resultData = new CockpitGenericData();
			response.setResult(resultData);
			response.setResponseStatus(Status.SUCCESS);
			resultData.addDataEntry("cockpitId",result.getCockpitId());
			if(StringUtils.isNotBlank(contextRecordId)) {
				LOGGER.info("     Uploaded file {} [{} - {}]",fileName,contextKey,contextRecordId);
			} else {
				LOGGER.info("     Uploaded file {} [ID: {}]",fileName,result.getCockpitId());
			}
			Map<String,List<ObjectRef>> attachmentsMap = Maps.newHashMap();
			CockpitHttpResponse<IBASEObject> contentUpdateResponse = null;

			if(StringUtils.isNotBlank(result.getCockpitId())) {
				// attachmentsDir is resolved below fileLocationAbs, and attachmentsMask defaults
				// to "*.*". The mask is passed on, but uploadAttachmentAttachments walks every
				// regular file regardless of it.
				if(event.getParams().containsKey("attachmentsDir")) {
					String attachmentsSubDir = event.getParams().get("attachmentsDir").toString();
					String matcher = "*.*";
					if(event.getParams().containsKey("attachmentsMask")) {
						matcher = event.getParams().get("attachmentsMask").toString();
					}
					uploadAttachmentAttachments(params, attachmentsSubDir, matcher, fileLocationAbs, fileLocationRel, contextKey, contextRecordId, attachmentsMap);
				}
				postActions = event.getParamAsString("postActions");
				if (event.getParams().containsKey("set")) {
					Object updateObject = event.getParams().get("set");
					if(updateObject instanceof Map) {
						Map<String, Object> setters = (Map) updateObject;
						Class<? extends ISYSTEMObjectClass> clazz = CONTENTDocumentImpl.class;
						// A file named COMMEmail.json (in any letter case) is treated as a mail
						// object. Every other file is treated as a content document.
						if(StringUtils.equalsIgnoreCase(fileName,"COMMEmail.json")) {
							clazz = COMMEMailImpl.class;
						} 
						CockpitHttpResponse<String> clientResponse= client.getClient().getById(clazz,result.getCockpitId());

						String responseString = clientResponse.getResult();
						// When the parsed result is blank but the raw response body is not, the
						// raw body is used for deserialization instead.
						if(StringUtils.isBlank(responseString) && StringUtils.isNotBlank(clientResponse.getResponse())) {
							responseString=clientResponse.getResponse();
						}
						Object updateTarget = null;
						if(CONTENTDocumentImpl.class.equals(clazz)) {
							Type collectionType = new TypeToken<CockpitRestResponse<CONTENTDocumentImpl>>() {

							}.getType();
							CockpitRestResponse<CONTENTDocumentImpl> documentResponse = GsonCockpit.createDefault().fromJson(responseString, collectionType);
							CONTENTDocumentImpl contentObj = documentResponse != null ? documentResponse.getResult() : null;
							// When the server reply cannot be read as a document, a new document
							// is built from the context key, the record id and the raw response
							// text.
							if(contentObj==null) {
								contentObj = new CONTENTDocumentImpl(contextKey,contextRecordId,responseString);
							}
							if(params.isDebug() && !attachmentsMap.isEmpty()) {
								LOGGER.info("Attachments\n{}",attachmentsMap);
							}
							// All attachments uploaded for this call are stored under the
							// fileLocationAbs key, so this lookup collects every file found in the
							// attachments directory tree.
							if(attachmentsMap.containsKey(fileLocationAbs)) {
								List<ObjectRef> attachmentsRef = attachmentsMap.get(fileLocationAbs);
								
								for (ObjectRef attachmentRef : attachmentsRef) {
									contentObj.addAttachmentsByRef(attachmentRef);
								}
							}
							updateTarget = contentObj;
						} else if(COMMEMailImpl.class.equals(clazz)) {
							try {
								// The mail branch ignores the fetched server object and rebuilds
								// the mail from the local JSON file, after image placeholders have
								// been swapped for upload URIs.
								String mailJsonFile = fileLocationAbs + File.separator + fileName;
								File mailFile = new File(mailJsonFile);
								String jsonSource = FileUtils.readFileToString(mailFile,Charset.forName("UTF-8"));
								// Replace image placeholders with the uris of the uploaded attachments
								if(attachmentsMap.containsKey(fileLocationAbs)) {
									jsonSource=replaceImageFileNamesWithUris(jsonSource,attachmentsMap.get(fileLocationAbs));
								}
								COMMEMailImpl contentObj = GsonCockpit.createDefault().fromJson(jsonSource, COMMEMailImpl.class);
								if(contentObj!=null) {
									contentObj.setObjexternalcontextcode(contextKey);
									contentObj.setObjexternalcontentproviderrecordid(contextRecordId);            
									if(params.isDebug() && !attachmentsMap.isEmpty()) {
										LOGGER.info("Attachments\n{}",attachmentsMap);
									}
									// Create attachments
									if(attachmentsMap.containsKey(fileLocationAbs)) {
										List<ObjectRef> attachmentsRef = attachmentsMap.get(fileLocationAbs);
										
										for (ObjectRef attachmentRef : attachmentsRef) {
											// Image attachments go into the mail's image list, and
											// all other files into the general attachment list,
											// decided by the object name's file extension.
											if(FileUtils.isImageFileExtension(attachmentRef.getObjname())) {
												contentObj.addAttachmentsImagesByRef(attachmentRef);
											} else {
												contentObj.addAttachmentsByRef(attachmentRef);
											}
										}
									}
									updateTarget=contentObj;
								} else {
									LOGGER.error("Converting mail file {} failed",mailJsonFile);
								}
							} catch(Exception e) {
								LOGGER.error("Error reading file {}",fileLocationAbs,e);
							}
						}
						// The context is refilled from the event params on every pass, and each
						// evaluated setter value is then added under its own key. A later setter
						// can therefore use an earlier result: with set {title: "$name", subject:
						// "$title"}, subject sees the evaluated title, unless the setter key also
						// exists as an event param, which overwrites it again.
						Map<String, Object> velocityContext = Maps.newHashMap();	
						for (Map.Entry<String,Object> setter : setters.entrySet()) {
							for (Map.Entry<String,Object> param : event.getParams().entrySet()) {
								velocityContext.put(param.getKey(),param.getValue());
							}
							String setValue = VelocityTools.evaluate(setter.getValue().toString(), client, velocityContext);
							LOGGER.info("{} => {}",setter.getKey(),setValue);
							ClassUtils.invokeSetterMethod(updateTarget, setter.getKey(), setValue);
							velocityContext.put(setter.getKey(),setValue);
						}
						// postActions is sent along with the updated object. On failure the whole
						// response is only logged, and the main response keeps its SUCCESS status
						// from the upload.
						contentUpdateResponse = client.getClient().postForId((IBASEObject)updateTarget,postActions);

						if (!contentUpdateResponse.isSuccess()) {
							LOGGER.error("Error {}",contentUpdateResponse);
						} else {
							// contentCockpitId is added only when the posted target reports a
							// non-blank cockpit id after the post.
							if (resultData != null && updateTarget != null && StringUtils.isNotBlank(((IBASEObject)updateTarget).getCockpitId())) {
								resultData.addDataEntry("contentCockpitId", ((IBASEObject)updateTarget).getCockpitId());
							} else {
								LOGGER.error("Missing content cockpit id after postForId: {}",contentUpdateResponse);
							}
						}
					}
					
				}
			}
		}
		return response;
	}

	protected String replaceImageFileNamesWithUris(String mailJson, List<ObjectRef> attachmentsMap) {
		String replacedJson = mailJson;
		for (ObjectRef ref : attachmentsMap) {
			String uri = ref.getUri();
			String fileName = ref.getObjname();
			replacedJson = StringUtils.replace(replacedJson, "{{c365img:" + fileName + "}}", "{{/cockpit/service/rest" + uri + "}}");
			replacedJson = StringUtils.replace(replacedJson, "src\\u003d\\\"c365img:" + fileName + "\\\"","src\\u003d\\\"/cockpit/service/rest" + uri + "\\\"");
		}

		return replacedJson;
	}
	/**
	 * Picks the image or document upload endpoint by the file's extension. The context query is
	 * appended only when both context values are non-blank, and only the record id is URL-encoded.
	 * Returns null when the upload fails, when the reply parses to nothing, or on an IOException,
	 * which also covers the encoding call.
	 */
	public ObjectRef uploadAttachment(String fileLocationAbs, String fileName,String contextKey,String contextRecordId) {
		ObjectRef result=null;
		// Upload file
		try {
			String endpoint = "";
			StringBuilder endpointBuilder = new StringBuilder();
			if(FileUtils.isImageFileExtension(fileName)) {
				endpointBuilder.append("contentapp/module_1_1-content-content_image/c365tmp-XXX/primaryContent/upload");
			} else {
				endpointBuilder.append("contentapp/module_1_1-content-content_document/c365tmp-XXX/primaryContent/upload");
			}
			if(StringUtils.isNotBlank(contextKey) && StringUtils.isNotBlank(contextRecordId)) {
				endpointBuilder.append("?contextKey="+contextKey+"&contextId="+URLEncoder.encode(contextRecordId, "UTF-8"));
			}
			endpoint = endpointBuilder.toString();

			CockpitHttpResponse<String> uploadFileResponse = client.getClient().uploadFile(fileLocationAbs + "/" + fileName, endpoint);
			if(uploadFileResponse.isSuccess()) {
				Type collectionType = new TypeToken<CockpitRestResponse<ObjectRef>>() {

				}.getType();
				// The raw response body is preferred, and the parsed result is used only when the
				// body is empty.
				String resultJson = StringUtils.getFirstNotEmpty(uploadFileResponse.getResponse(),uploadFileResponse.getResult());
				CockpitRestResponse<ObjectRef> refResponse = GsonCockpit.createDefault().fromJson(resultJson, collectionType);
				if(refResponse == null) {
					LOGGER.error("refResponse is null for cockpit response:"+uploadFileResponse.toString());
					return null;
				} 
				result = refResponse.getResult();
			} else {
				LOGGER.error("Upload of file {} failed: {}",fileLocationAbs + "/" + fileName, uploadFileResponse);
			}
		} catch (IOException e) {
			LOGGER.error("Error when uploading: {}",e);
		}
		return result;
	}
	/**
	 * Walks the attachment directory recursively and uploads every regular file except index.html.
	 * Each upload uses the record id plus "_" plus the file name as its context id, so R7 and
	 * logo.png give R7_logo.png. Successful references are appended to the list under the
	 * fileLocationAbs key. An exception stops the walk, but uploads already added remain in the
	 * map.
	 */
	public void uploadAttachmentAttachments(ConsoleParams params, String attachmentSubDir, String matcher,  String fileLocationAbs, String fileLocationRel, String contextKey, String contextRecordId, Map<String, List<ObjectRef>> attachmentsMap) {
		Path basePath = Paths.get(fileLocationAbs,attachmentSubDir);
		if(Files.exists(basePath)) {
			try (Stream<Path> files = Files.walk(basePath)) {
				files
				.filter(candidate -> Files.isRegularFile(candidate))
				.forEach(filePath -> {
					String absolutePath = filePath.getParent().toAbsolutePath().toString();
					// Backslashes in the parent path are turned into forward slashes, so the "/"
					// join in uploadAttachment also works for Windows paths.
					absolutePath = StringUtils.replace(absolutePath,"\\","/");
					String fileName = filePath.getFileName().toString();
					if(!StringUtils.equals(fileName, "index.html")) {
						if(params.isDebug()) {
							LOGGER.info("Attachment upload {} in {}",fileName,absolutePath);
						}
						ObjectRef attachment = uploadAttachment(absolutePath,fileName, contextKey,contextRecordId+"_"+fileName);
						if(attachment!=null) {
							List<ObjectRef> attachments= Lists.newArrayList();
							if(attachmentsMap.containsKey(fileLocationAbs)) {
								attachments = attachmentsMap.get(fileLocationAbs);
							}
							attachments.add(attachment);
							attachmentsMap.put(fileLocationAbs, attachments);
							if(params.isDebug()) {
								LOGGER.info("add {} to {}",attachments.size(),fileLocationAbs);
							}
						}
					}
				});
			} catch(Exception e) {
				LOGGER.error("Attachment upload failed",e);
			}
		}
	}

	/**
	 * Builds a BusinessUnitAssignment by evaluating each non-null param value as a template and
	 * passing the result to the setter named by the param key. The template context is the event's
	 * own param map, so the "event" and "record" entries added here stay in that map and are also
	 * visited by the setter loop. The body is serialized only for logging, after the post has been
	 * sent.
	 */
	private CockpitHttpResponse<CockpitGenericData> invokeBusinessUnitAssignment(String fileName, CockpitListenerEvent event, CockpitAdapterDataEntry incomingData) {
		CockpitHttpResponse<CockpitGenericData> businessUnitAssignmentResponse = new CockpitHttpResponse<>();
		if(event.getParams()!=null) {
			BusinessUnitAssignment assignment = new BusinessUnitAssignment();
			Map<String, Object> params = event.getParams();
			if (params == null) {
				params = Maps.newHashMap();
			}
			params.put("event", event);
			if (incomingData != null && !incomingData.isEmpty()) {
				params.put("record", incomingData);
			}

			for (Map.Entry<String,Object> param : event.getParams().entrySet()) {
				if(param.getValue()!=null) {
					String value = VelocityTools.evaluate(param.getValue().toString(), client, params);
					ClassUtils.invokeSetterMethod(assignment, param.getKey(), value);
				}
			}
			CockpitHttpResponse<String> assignmentResponse = client.getClient().postJson("/organizationapp/assignment", assignment);
			Gson gson = GsonCockpit.createDefault();
			String body = gson.toJson(assignment);
			businessUnitAssignmentResponse = new CockpitHttpResponse<>(assignmentResponse);
			if(businessUnitAssignmentResponse.isSuccess()) {
				if(StringUtils.isNotBlank(fileName)) {
					LOGGER.info("Invoke business unit assignment {} for file {} with data\n{}",event.getKey(),fileName,body);
				} else {
					LOGGER.info("Invoke business unit assignment {} with data\n{}",event.getKey(),body);
				}
			} else {
				LOGGER.warn("Invoke business unit assignment {} failed: {}",event.getKey(),businessUnitAssignmentResponse.getResult());
				if(event.isDebug()) {
					LOGGER.warn("Body was:\n{}",body);
				}
			}
		}
		return businessUnitAssignmentResponse;
	}

	/**
	 * Fills one CockpitKpiValue from the templated params, using the same setter mechanism as the
	 * business unit assignment. It then posts the value as a one-element list to the bulk KPI
	 * endpoint. Without params, the returned response stays as constructed.
	 */
	private CockpitHttpResponse<CockpitGenericData> logKpiMetrics(CockpitListenerEvent event, CockpitAdapterDataEntry incomingData) {
		CockpitHttpResponse<CockpitGenericData> kpiResult = new CockpitHttpResponse<>();
		if(event.getParams()!=null) {
			LOGGER.info("Upload metrics result to cockpit");
			List<CockpitKpiValue> kpiValuesList = Lists.newArrayList();
			CockpitKpiValue kpiValue = new CockpitKpiValue();
			Map<String, Object> params = event.getParams();
			if (params == null) {
				params = Maps.newHashMap();
			}
			params.put("event", event);
			if (incomingData != null && !incomingData.isEmpty()) {
				params.put("record", incomingData);
			}

			for (Map.Entry<String,Object> param : event.getParams().entrySet()) {
				if(param.getValue()!=null) {
					String value = VelocityTools.evaluate(param.getValue().toString(), client, params);
					ClassUtils.invokeSetterMethod(kpiValue, param.getKey(), value);
				}
			}
			if (kpiValue != null) {
				kpiValuesList.add(kpiValue);
			}
			CockpitHttpResponse<String> assignmentResponse = client.getClient().postJson("/kpiapp/kpi/bulk", kpiValuesList);
			kpiResult = new CockpitHttpResponse<>(assignmentResponse);

		}
		return kpiResult;
	}

	/**
	 * Copies the params, plus the current record and any records, into generic data and applies
	 * the optional output conversion. It then serializes the data and evaluates the JSON text as a
	 * template. Because "event" stays in the param map after the first call, the instanceof check
	 * keeps it out of the body on the retries that run performs.
	 */
	private CockpitHttpResponse<CockpitGenericData> startProcess(String fileName, ConsoleParams consoleParams, CockpitListenerEvent event,
			CockpitAdapterDataEntry incomingData, List<CockpitAdapterDataEntry> incomingDataList) {
		CockpitHttpResponse<CockpitGenericData> processStartResponse = new CockpitHttpResponse<>();
		String body = null;
		if(event.getParams()!=null) {
			CockpitGenericData genericData = new CockpitGenericData();
			if(consoleParams.isDebug()) {
				LOGGER.info("Set params for process start");
			}
			for (Map.Entry<String,Object> param : event.getParams().entrySet()) {
				if(consoleParams.isDebug()) {
					LOGGER.info("{}\n{}",param.getKey(),param.getValue());
				}
				if(!(param.getValue() instanceof CockpitListenerEvent)) {
					genericData.addDataEntry(param.getKey(), param.getValue());	
				}
			}

			if(incomingData != null)
				genericData.addDataEntry("record", incomingData);
			if(incomingDataList!=null && incomingDataList.size()!=0)
				genericData.addDataEntry("records", incomingDataList);
			OutputConversion conversionDefinition = OutputConversionUtils.getOutputConversion(event.getConvertParams(), event, consoleParams);
			if(conversionDefinition!=null) {
				OutputConversionUtils.convertParams(genericData,conversionDefinition);
			}
			Gson gson = GsonCockpit.createDefault();
			body = gson.toJson(genericData);
			// The current record is put into the velocity context only while evaluating the body
			Map<String, Object> params = event.getParams();
			if (params == null) {
				params = Maps.newHashMap();
			}
			params.put("event", event);
			if (incomingData != null && !incomingData.isEmpty()) {
				params.put("record", incomingData);
			}
			// "record" is available only during this evaluation and is removed afterwards. "event"
			// is left in the map.
			body = VelocityTools.evaluate(body, client, params);
			params.remove("record");
		}
		// A blank body, including the case of an event without params, is sent as an empty JSON
		// object.
		if(StringUtils.isBlank(body)) {
			body = "{}";
		}
		String forTaskId = null;
		CockpitRemoteClient remoteClient = new CockpitRemoteClient();
		CockpitHttpResponse<String> response = remoteClient.process(client.getClient(), RequestType.PROCESS_START, event.getKey(), forTaskId, body);

		processStartResponse = new CockpitHttpResponse<CockpitGenericData>(response);

		// Obtain cockpit id of process execution store record
		try {
			Gson gson = GsonCockpit.createDefault();
			// Set the result data if given
			if (processStartResponse.isSuccess()) {
				// On success the reply is read as an execution store record, and its cockpit id is
				// exposed to the caller as executionStoreId.
				CockpitRestResponse<PROCEXExecutionStoreImpl> executionStoreResponse = gson.fromJson(response.getResult(), new TypeToken<CockpitRestResponse<PROCEXExecutionStoreImpl>>() {}.getType());
				if (executionStoreResponse.getResult() != null) {
					CockpitGenericData result = new CockpitGenericData();
					processStartResponse.setResult(result, null);
					result.addDataEntry("executionStoreId", executionStoreResponse.getResult().getCockpitId());
				}
			}
		} catch (JsonSyntaxException e) {
			LOGGER.error("Could not convert process start result {}", e);
		}
		if(processStartResponse.isSuccess()) {
			if(StringUtils.isNotBlank(fileName)) {
				LOGGER.info("Start process {} for file {} with data\n{}",event.getKey(),fileName,body);
			} else {
				LOGGER.info("Start process {} with data\n{}",event.getKey(),body);
			}
		} else {
			LOGGER.warn("Process Start process {} failed: {}",event.getKey(),processStartResponse.getResult());
			if(event.isDebug()) {
				LOGGER.warn("Body was:\n{}",body);
			}
		}
		return processStartResponse;
	}
	
	/**
	 * Sends the signal with an empty JSON body.
	 */
	public CockpitHttpResponse<CockpitGenericData> signalProcess(ConsoleParams params, CockpitListenerEvent event) {
		return signalProcess(params, event, null);
	}

	/**
	 * The endpoint is processapp/signal/{type}/{name}, with type defaulting to "message" and name
	 * defaulting to "none" before template evaluation. Success is detected by the literal
	 * substring "success":true in the reply, so a reply written as "success": true, with a space,
	 * is reported as false. The credential-based local client shadows the shared field, which is
	 * used only for evaluating the name.
	 */
	public CockpitHttpResponse<CockpitGenericData> signalProcess(ConsoleParams params, CockpitListenerEvent event, Map<String, Object> requestBody) {
		CockpitHttpResponse<CockpitGenericData> logEventResponse = new CockpitHttpResponse<>();

		String signalType = (String)ParamUtils.getParam(event.getParams(), "signalType", "message");
		String signalName = (String)ParamUtils.getParam(event.getParams(), "signalName", "none");
		signalName = VelocityTools.evaluate(signalName, this.client,event.getParams());
		String endpoint = "processapp/signal/" + signalType + "/" + signalName;
		CockpitHttpClient client = ClientUtils.getClient(params,event.getCredentials(),null).getClient();
		String body;
		if (requestBody != null && !requestBody.isEmpty()) {
			body = GsonCockpit.createDefault().toJson(requestBody);
		} else {
			body = "{}";
		}
		LOGGER.info("Sent {} signal {} to process with body: {}",signalType, signalName, body);
		CockpitGenericData result = new CockpitGenericData();
		
		CockpitHttpResponse<String> response = client.postJson(endpoint, body);

		// Set the result data if given
		if (StringUtils.contains(response.getResult(),"\"success\":true")) {
			result.addDataEntry("success", true);
		} else {
			result.addDataEntry("success", false);
		}
		logEventResponse = new CockpitHttpResponse<CockpitGenericData>(response);
		logEventResponse.setResult(result, null);
		
		return logEventResponse;
	}

	/**
	 * Same signal request as signalProcess, but it posts through the shared client given to the
	 * constructor instead of one built from the event's credentials.
	 */
	public CockpitHttpResponse<CockpitGenericData> signalProcessManager(ConsoleParams params, CockpitListenerEvent event, Map<String, Object> requestBody) {
		CockpitHttpResponse<CockpitGenericData> logEventResponse = new CockpitHttpResponse<>();

		String signalType = (String)ParamUtils.getParam(event.getParams(), "signalType", "message");
		String signalName = (String)ParamUtils.getParam(event.getParams(), "signalName", "none");
		signalName = VelocityTools.evaluate(signalName, this.client,event.getParams());
		String endpoint = "processapp/signal/" + signalType + "/" + signalName;
		CockpitHttpClient client = this.client.getClient();
		String body;
		if (requestBody != null && !requestBody.isEmpty()) {
			body = GsonCockpit.createDefault().toJson(requestBody);
		} else {
			body = "{}";
		}
		LOGGER.info("Sent {} signal {} to process with body: {}",signalType, signalName, body);
		CockpitGenericData result = new CockpitGenericData();

		CockpitHttpResponse<String> response = client.postJson(endpoint, body);

		// Set the result data if given
		if (StringUtils.contains(response.getResult(),"\"success\":true")) {
			result.addDataEntry("success", true);
		} else {
			result.addDataEntry("success", false);
		}
		logEventResponse = new CockpitHttpResponse<CockpitGenericData>(response);
		logEventResponse.setResult(result, null);

		return logEventResponse;
	}
	
	/**
	 * Posts the file content verbatim as the audit-log body. The file is deleted only after a
	 * successful post, so a failed post leaves it in place for another attempt. A missing file
	 * leaves the response as constructed and is logged as a failed event.
	 */
	private CockpitHttpResponse<CockpitGenericData> logEventFromFile(ConsoleParams params, String fileLocation, String fileName, CockpitListenerEvent event) {
		CockpitHttpResponse<CockpitGenericData> logEventResponse = new CockpitHttpResponse<>();
		String absoluteFileLocation = fileLocation+"/"+fileName;
		String endpoint = "auditlog/log/add";
		String body = null;
		File logFile = new File(absoluteFileLocation);
		if(logFile.exists()) {
			try
			{
				InputStream is = new FileInputStream(logFile);      
				body = FileUtils.getStreamToString(is);
				CockpitHttpClient client = ClientUtils.getClient(params,event.getCredentials(),null).getClient();
				CockpitHttpResponse<String> response = client.postJson(endpoint, body);
				logEventResponse = new CockpitHttpResponse<CockpitGenericData>(response);
			} catch(FileNotFoundException e) {
				LOGGER.error("Log file {} not found",absoluteFileLocation,e);
			}
		}
		if(logEventResponse.isSuccess()) {
			try {
				FileUtils.forceDelete(logFile);
			} catch(IOException e) {
				LOGGER.error("Deleting file {} failed",absoluteFileLocation,e);
			}
		} else {
			LOGGER.warn("Logging event {} failed: {}",event.getKey(),logEventResponse);
		}
		return logEventResponse;
	}

	/**
	 * Converts the event into a log entry and posts its JSON to the audit-log endpoint, using a
	 * client built from the event's credentials.
	 */
	public CockpitHttpResponse<CockpitGenericData> logEvent(ConsoleParams params, CockpitListenerEvent event) {
		CockpitHttpResponse<CockpitGenericData> logEventResponse = new CockpitHttpResponse<>();

		String endpoint = "auditlog/log/add";
		CockpitHttpClient client = ClientUtils.getClient(params,event.getCredentials(),null).getClient();
		String body = "{}";
		ILogEntry logEntry = convertEventToLogEntry(params, event);
		Gson gson = GsonCockpit.createDefault();
		body = gson.toJson(logEntry);

		CockpitHttpResponse<String> response = client.postJson(endpoint, body);
		logEventResponse = new CockpitHttpResponse<CockpitGenericData>(response);
		return logEventResponse;
	}

	/**
	 * converts a CockpitListenerEvent to an ILogEntry
	 * @param params
	 * @param event
	 * @return
	 */
	private ILogEntry convertEventToLogEntry(ConsoleParams params, CockpitListenerEvent event) {
		// Status fields are taken from a CockpitHttpResponse stored under "response" and can then
		// be overridden by a responseStatusCode param naming a Status constant, for example
		// "SUCCESS". Any exception, including a failed local host lookup, ends the filling early,
		// so later fields such as the sensor key stay unset. The worker name is upper-cased for
		// the context key but kept as given for the worker id.
		ILogEntry logEntry = new LogEntry(null);
		if(event.getParams()!=null) {

			try {
				if (event.getParams().containsKey("response")) {
					CockpitHttpResponse<CockpitGenericData> eventData = (CockpitHttpResponse<CockpitGenericData>) event.getParams().get("response");
					logEntry.setTitle(eventData.getResponse());
					logEntry.setResponseStatusCode(eventData.getStatusCode());
					logEntry.setOperationStatus(eventData.getResponseStatus());

				}
				logEntry.setAuditLogEntryAction(getAsString(event.getParams(),"auditLogEntryAction"));

				// host and ip
				InetAddress ip = InetAddress.getLocalHost();
				String hostname = ip.getHostName();
				logEntry.setIpAddress(ip.getHostAddress());
				logEntry.setHostname(hostname);

				if (event.getParams().containsKey("responseStatusCode")) {
					try {
						logEntry.setOperationStatus(Status.valueOf(getAsString(event.getParams(),"responseStatusCode")));
					} catch (Exception e) {
						LOGGER.warn("Error converting responseStatusCode: {}",event.getParams().get("responseStatusCode"));
					}
				}

				if(StringUtils.isNotBlank(params.getConfigWorker())) {
					logEntry.setContextKey(params.getConfigWorker().toUpperCase());
				}
				logEntry.setSensorKey(getAsString(event.getParams(),"sensorKey"));
				logEntry.setSensorValue(getAsString(event.getParams(),"sensorValue"));
				if(StringUtils.isNotBlank(logEntry.getSensorKey()) && logEntry.getSensorValue()==null) {
					LOGGER.warn("Passing over empty sensor value for sensor {}",logEntry.getSensorKey());
				}
				logEntry.setWorkerId(params.getConfigWorker());
				logEntry.setItemIdentifier(getAsString(event.getParams(),"itemIdentifier"));
				// The external key mirrors the item identifier, so both fields carry the same
				// value.
				logEntry.setObjexternalkey(logEntry.getItemIdentifier());

				logEntry.setMessageId(getAsString(event.getParams(),"messageId"));
				logEntry.setEventTypeId(getAsString(event.getParams(),"eventTypeId"));
				logEntry.setEventIdentifier(getAsString(event.getParams(),"eventIdentifier"));
			}catch(Exception e) {
				LOGGER.error("Response could not be interpreted",e);
			}
		}
		return logEntry;
	}

	/**
	 * Returns null when the map is null or the key is absent. Otherwise it returns the toString of
	 * the stored value.
	 */
	private String getAsString(Map<String,Object> params, String key) {
		String value = null;
		if (params != null && params.containsKey(key)) {
			value = params.get(key).toString();
		}
		return value;
	}

	/**
	 * GETs /cockpit/service/rest plus the event key and splits the reply into files. Each segment
	 * between ">>>" and "<<<" is split at its inner ">>>": >>>a/b.txt>>> hi<<< writes "hi" to
	 * saveTo/a/b.txt after creating the directories. Names that resolve outside saveTo are
	 * skipped. A failed call returns the fresh response, and a successful one without saveTo
	 * throws.
	 */
	private CockpitHttpResponse<CockpitGenericData> invokeAndProcessResult(ConsoleParams params, String fileLocation, String fileName, CockpitListenerEvent event) {
		CockpitHttpResponse<CockpitGenericData> invokeProcessResponse = new CockpitHttpResponse<>();
		IMapResult<Object> mapResult = new MapResult<>();
		String mediaType = (String)ParamUtils.getParam(event.getParams(), "mediaType", "application/json");
		String saveTo = (String)ParamUtils.getParam(event.getParams(), "saveTo", null);

		String endpoint = "/cockpit/service/rest" + event.getKey();

		CockpitHttpResponse<String> response =  ClientUtils.getCockpitClient(params).get(endpoint, mediaType, null, mapResult);
		if (response.isSuccess()) {
			if(StringUtils.isNotBlank(saveTo)) {
				String[] fileStrings = StringUtils.substringsBetween(response.getResponse(), ">>>", "<<<");
				Path saveToBase = Paths.get(saveTo).toAbsolutePath().normalize();

				for (String file : fileStrings) {
					String targetFileName = StringUtils.substringBefore(file, ">>>");
					String targetFileContent = StringUtils.substringAfterTrim(file, ">>>");
					if (!isInsideFolder(saveToBase, targetFileName)) {
						LOGGER.error("File {} is not located inside {}", targetFileName, saveTo);
						continue;
					}
					String saveToLocation = saveTo + "/" + targetFileName;

					FileUtils.createDirectories(StringUtils.substringBeforeLast(saveToLocation, "/"));
					FileUtils.dumpStringToFile(targetFileContent, saveToLocation);
				}

				invokeProcessResponse.setResponseStatus(Status.SUCCESS);
			} else {
				throw new RuntimeException("saveTo param is missing");
			}
		}

		return invokeProcessResponse;
	}

	/**
	 * Resolves the name against the base and normalizes it, then requires a strictly deeper path.
	 * With base /out, "a/b.txt" passes, while "../etc/x" (which becomes /etc/x) and "." (which
	 * becomes /out itself) fail. An absolute name replaces the base on resolve and passes only if
	 * it lies under /out. Names the file system rejects return false.
	 */
	private boolean isInsideFolder(Path baseFolder, String relativeName) {
		if (relativeName == null) {
			return false;
		}
		try {
			Path target = baseFolder.resolve(relativeName).normalize();
			return target.startsWith(baseFolder) && !target.equals(baseFolder);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/** Performs a health check against the cockpit addressed by the event's credentials.
	 * @param params
	 * @param event
	 * @return response
	 */
	private CockpitHttpResponse<CockpitGenericData> performHealthCheck(ConsoleParams params, CockpitListenerEvent event) {
		// The initial UNDEFINED status is always replaced. After copying the helper's reply, the
		// status and text are set explicitly to SUCCESS with "Health Check OK", or to
		// FAILURE_CANCELLED with a message naming the credentials.
		CockpitHttpResponse<CockpitGenericData> healthCheckResponse = new CockpitHttpResponse<>();
		healthCheckResponse.setResponseStatus(Status.UNDEFINED);

		CockpitHttpClient client = ClientUtils.getClient(params,event.getCredentials(),null).getClient();

		CockpitHelper cockpit = new CockpitHelper();
		CockpitHttpResponse<ISERVICEHealthCheckEntry> result = cockpit.getHealth(client);

		healthCheckResponse= new CockpitHttpResponse<CockpitGenericData>(result);
		if(!result.isSuccess()){
			healthCheckResponse.setResponseStatus(Status.FAILURE_CANCELLED);
			healthCheckResponse.setResponse("Health Check for " + event.getCredentials() +" failed");
		} else {
			healthCheckResponse.setResponseStatus(Status.SUCCESS);
			healthCheckResponse.setResponse("Health Check OK");
		}
		return healthCheckResponse;
	}

	/**
	 * topicNames is a JSON array of strings and defaults to "[]", so an absent param yields
	 * success without processing anything. Topics are handled in order, each needing a configured
	 * feature with an onExecute definition. The first missing capability or failed
	 * processExternalTasks call returns an error, while topics already processed keep their
	 * effects.
	 */
	private CockpitHttpResponse<CockpitGenericData> getJobsForTopics(ConsoleParams params, CockpitListenerEvent event) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
		Gson gson = GsonCockpit.createDefaultPrettyPrint();

		String topicNamesObj = (String)ParamUtils.getParam(event.getParams(), "topicNames", "[]");
		List<String> topicNames = null;
		CockpitManagerConfig managerCapability =  ManagerConfigUtils.getCapability(params);

		try {
			topicNames = gson.fromJson(topicNamesObj, new TypeToken<ArrayList<String>>(){}.getType());
		} catch (JsonSyntaxException e) {
			response.setError("Could not convert topicNames - param should be list of strings");
			LOGGER.error("Could not convert topicNames - param should be list of strings:{}", e);
			return response;
		}
		ProcessCommand pCmd = new ProcessCommand();

		for (String topicName: topicNames) {

			if (managerCapability == null || managerCapability.getFeatures() == null || managerCapability.getFeatures().get(topicName) == null
					|| managerCapability.getFeatures().get(topicName).getOnExecute() == null) {
				LOGGER.error("Could not get manager capability for topic: {}", topicName);
				response.setError("Could not get manager capability for topic");
				return response;
			}
			CockpitHttpResponse<CockpitGenericData> pResponse = pCmd.processExternalTasks(
					params,
					managerCapability,
					topicName,
					params.getConfigWorker(),
					null,
					managerCapability.getFeatures().get(topicName),
					managerCapability.getFeatures().get(topicName).getOnExecute()
					);
			if(!pResponse.isSuccess()){
				response.setError(pResponse.getStatusText());
				LOGGER.error("Could not get jobs for topic: {}", pResponse.getStatusText());
				return response;
			}
		}
		response.setSuccess("Success");

		return response;
	}

	/** Returns an error response with the configured error code for the first error processing condition
	 * that evaluates to true; otherwise returns a success response.
	 * @param event
	 * @return
	 */

	private CockpitHttpResponse<CockpitGenericData> processReturnError(List<CockpitAdapterDataEntry> incomingDataList, CockpitAdapterDataEntry incomingData, CockpitGenericDataHierarchy incomingDataParent, CockpitListenerEvent event ) {
		// The template context is the event's own param map, so the added entries remain there
		// afterwards. A non-empty list adds data and parent, and adds records only when the list
		// holds exactly one non-null entry. Conditions run in list order and trigger only on an
		// exact "true" result, so " true" or "TRUE" does not. A matching condition adds an
		// errorcode entry to the parent itself and returns it as the result, and entries with a
		// blank condition are skipped.
		CockpitHttpResponse<CockpitGenericData> errorResponse = new CockpitHttpResponse<>();

		List<Map<String,String>> errorProcessing = (List<Map<String,String>>)ParamUtils.getParam(event.getParams(), "errorProcessing", null);

		if(errorProcessing != null){
			Map<String, Object> velocityParams = event.getParams();
			if(incomingDataList != null && !incomingDataList.isEmpty()) {
				if(incomingDataList.size() == 1 && incomingDataList.get(0) != null) {
					velocityParams.put("records", incomingDataList);
				}
				velocityParams.put("data", incomingData);
				velocityParams.put("parent", incomingDataParent);
			} else if(incomingData != null) {
				velocityParams.put("record", incomingData);
			}
			for (Map<String,String> error: errorProcessing) {
				String condition = error.get("condition");
				String errorCode = error.get("returnError");
				if (StringUtils.isNotBlank(condition)) {
					String conditionEvaluated = VelocityTools.evaluate(condition, null, velocityParams);
					if(conditionEvaluated.equals("true")){
						errorResponse.setResult(incomingDataParent);
						errorResponse.getResult().addDataEntry("errorcode", errorCode);
						errorResponse.setError(errorCode);
						return errorResponse;
					}
				}
			}
		}

		// Set a success status code if no condition was met
		errorResponse.setResponseStatus(Status.SUCCESS);
		return errorResponse;
	}

}
