/*
 * Runs "storage:" console commands against a remote storage service by mapping each command to one
 * or more named client actions: file and folder upload, room creation with permission grants, user
 * creation and locking, and group membership sync. run builds an ApplicationContext from the
 * event's credentials profile and then switches on the lower-cased command suffix. Most branches
 * delegate to the public helpers, which each build one domain object, fill typed custom fields
 * from the descriptors made in the constructor, call a single action and wrap the result. Batch
 * branches call these helpers once per input row and fold each outcome into an allSuccess flag.
 * The client is read from a name-keyed cache that expires entries one hour after writing.
 */
package com.welvoza.manager.commander.commands.storage;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.model.sysadmin.ADGroup;
import com.welvoza.manager.commander.utils.ClientUtils;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.promind.adapter.facade.SimpleClientBaseHttpClient;
import io.promind.adapter.facade.domain.module_1_1.content.content_document.CONTENTDocumentImpl;
import io.promind.adapter.facade.domain.module_1_1.content.content_document.ICONTENTDocument;
import io.promind.adapter.facade.domain.module_1_1.content.content_folder.CONTENTFolderImpl;
import io.promind.adapter.facade.domain.module_1_1.content.content_folder.ICONTENTFolder;
import io.promind.adapter.facade.domain.module_1_1.crm.crm_person.CRMPersonImpl;
import io.promind.adapter.facade.domain.module_1_1.crm.crm_person.ICRMPerson;
import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contributor.DTXContributorImpl;
import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contributor.IDTXContributor;
import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contributorgroup.DTXContributorGroupImpl;
import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contributorgroup.IDTXContributorGroup;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield.BASECustomFieldImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield.IBASECustomField;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldtype.BASECustomFieldType;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.model.ObjectRef;
import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.adapter.facade.utils.CustomFieldService;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitAdapterDataMap;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.CockpitHttpClient;
import io.promind.communication.http.exception.ConfigException;
import io.promind.utils.DateUtils;
import io.promind.utils.FileUtils;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one custom-field descriptor per remote attribute and a lazily built client cache; no
 * command state is stored between run calls, so every run works only from its arguments.
 */
public class StorageCommandsOld extends ManagerCommandBase implements IManagerCommand {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(StorageCommandsOld.class);

	// client cache
	private Cache<String, SimpleClientBaseHttpClient<IBASEObject, Object>> clientCache;

	// custom fields
	private IBASECustomField cfClassification;
	private IBASECustomField cfQuota;
	private IBASECustomField cfInheritPermissions;
	private IBASECustomField cfAdminUser;
	private IBASECustomField cfAdminGroup;
	private IBASECustomField cfFolderType;
	private IBASECustomField cfOffsetType;
	private IBASECustomField cfNodePermissionManage;
	private IBASECustomField cfNodePermissionRead;
	private IBASECustomField cfNodePermissionCreate;
	private IBASECustomField cfNodePermissionChange;
	private IBASECustomField cfNodePermissionDelete;
	private IBASECustomField cfNodePermissionManageDownloadShare;
	private IBASECustomField cfNodePermissionManageUploadShare;
	private IBASECustomField cfNodePermissionReadRecycleBin;
	private IBASECustomField cfNodePermissionRestoreRecycleBin;
	private IBASECustomField cfNodePermissionDeleteRecycleBin;
	private IBASECustomField cfUserName;
	private IBASECustomField cfGroupName;
	private IBASECustomField cfNewGroupMemberAcceptance;
	private IBASECustomField cfExpirationDate;
	private IBASECustomField cfExpirationPeriod;
	private IBASECustomField cfPhone;
	private IBASECustomField cfReceiverLanguage;
	private IBASECustomField cfNotifyUser;
	private IBASECustomField cfAuthMethod;
	private IBASECustomField cfLogin;
	private IBASECustomField cfPassword;
	private IBASECustomField cfMustChangePassword;
	private IBASECustomField cfAdConfigId;
	private IBASECustomField cfOidConfigId;
	private IBASECustomField cfNonmemberViewer;
	private IBASECustomField cfMfaEnforced;
	private IBASECustomField cfMember;
	private IBASECustomField cfMemberSelection;
	private IBASECustomField cfLocked;

	/**
	 * Builds every descriptor once so each helper can reuse it; the item identifier is the key the
	 * remote action reads and the field type tells CustomFieldService how to store the value, so
	 * changing either changes what the remote side receives.
	 */
	public StorageCommandsOld() {
		// custom fields
		cfClassification = new BASECustomFieldImpl();
		cfClassification.setItemIdentifier("classification");
		cfClassification.setFieldType(BASECustomFieldType.STRING);

		cfQuota = new BASECustomFieldImpl();
		cfQuota.setItemIdentifier("quota");
		cfQuota.setFieldType(BASECustomFieldType.INTEGER);

		cfInheritPermissions = new BASECustomFieldImpl();
		cfInheritPermissions.setItemIdentifier("inheritPermissions");
		cfInheritPermissions.setFieldType(BASECustomFieldType.BOOLEAN);

		cfAdminUser = new BASECustomFieldImpl();
		cfAdminUser.setItemIdentifier("adminUser");
		cfAdminUser.setFieldType(BASECustomFieldType.STRING);

		cfAdminGroup = new BASECustomFieldImpl();
		cfAdminGroup.setItemIdentifier("adminGroup");
		cfAdminGroup.setFieldType(BASECustomFieldType.STRING);

		cfFolderType = new BASECustomFieldImpl();
		cfFolderType.setItemIdentifier("folderType");
		cfFolderType.setFieldType(BASECustomFieldType.STRING);

		cfOffsetType = new BASECustomFieldImpl();
		// This descriptor's identifier is "offset", not the field's name.
		cfOffsetType.setItemIdentifier("offset");
		cfOffsetType.setFieldType(BASECustomFieldType.INTEGER);

		cfNodePermissionManage = new BASECustomFieldImpl();
		cfNodePermissionManage.setItemIdentifier("nodePermissionManage");
		cfNodePermissionManage.setFieldType(BASECustomFieldType.BOOLEAN);

		cfNodePermissionRead = new BASECustomFieldImpl();
		cfNodePermissionRead.setItemIdentifier("nodePermissionRead");
		cfNodePermissionRead.setFieldType(BASECustomFieldType.BOOLEAN);

		cfNodePermissionCreate = new BASECustomFieldImpl();
		cfNodePermissionCreate.setItemIdentifier("nodePermissionCreate");
		cfNodePermissionCreate.setFieldType(BASECustomFieldType.BOOLEAN);

		cfNodePermissionChange = new BASECustomFieldImpl();
		cfNodePermissionChange.setItemIdentifier("nodePermissionChange");
		cfNodePermissionChange.setFieldType(BASECustomFieldType.BOOLEAN);

		cfNodePermissionDelete = new BASECustomFieldImpl();
		cfNodePermissionDelete.setItemIdentifier("nodePermissionDelete");
		cfNodePermissionDelete.setFieldType(BASECustomFieldType.BOOLEAN);

		cfNodePermissionManageDownloadShare = new BASECustomFieldImpl();
		cfNodePermissionManageDownloadShare.setItemIdentifier("nodePermissionManageDownloadShare");
		cfNodePermissionManageDownloadShare.setFieldType(BASECustomFieldType.BOOLEAN);

		cfNodePermissionManageUploadShare = new BASECustomFieldImpl();
		cfNodePermissionManageUploadShare.setItemIdentifier("nodePermissionManageUploadShare");
		cfNodePermissionManageUploadShare.setFieldType(BASECustomFieldType.BOOLEAN);

		cfNodePermissionReadRecycleBin = new BASECustomFieldImpl();
		cfNodePermissionReadRecycleBin.setItemIdentifier("nodePermissionReadRecycleBin");
		cfNodePermissionReadRecycleBin.setFieldType(BASECustomFieldType.BOOLEAN);

		cfNodePermissionRestoreRecycleBin = new BASECustomFieldImpl();
		cfNodePermissionRestoreRecycleBin.setItemIdentifier("nodePermissionRestoreRecycleBin");
		cfNodePermissionRestoreRecycleBin.setFieldType(BASECustomFieldType.BOOLEAN);

		cfNodePermissionDeleteRecycleBin = new BASECustomFieldImpl();
		cfNodePermissionDeleteRecycleBin.setItemIdentifier("nodePermissionDeleteRecycleBin");
		cfNodePermissionDeleteRecycleBin.setFieldType(BASECustomFieldType.BOOLEAN);

		cfUserName = new BASECustomFieldImpl();
		cfUserName.setItemIdentifier("userName");
		cfUserName.setFieldType(BASECustomFieldType.STRING);

		cfGroupName = new BASECustomFieldImpl();
		cfGroupName.setItemIdentifier("groupName");
		cfGroupName.setFieldType(BASECustomFieldType.STRING);

		cfNewGroupMemberAcceptance = new BASECustomFieldImpl();
		cfNewGroupMemberAcceptance.setItemIdentifier("newGroupMemberAcceptance");
		cfNewGroupMemberAcceptance.setFieldType(BASECustomFieldType.STRING);

		cfExpirationDate = new BASECustomFieldImpl();
		cfExpirationDate.setItemIdentifier("expirationDate");
		// TIMESTAMP matches the Date that runCreateOrChangeUser derives from the c365_expiration
		// parameter.
		cfExpirationDate.setFieldType(BASECustomFieldType.TIMESTAMP);

		cfExpirationPeriod = new BASECustomFieldImpl();
		cfExpirationPeriod.setItemIdentifier("expirationPeriod");
		cfExpirationPeriod.setFieldType(BASECustomFieldType.INTEGER);

		cfPhone = new BASECustomFieldImpl();
		cfPhone.setItemIdentifier("phone");
		cfPhone.setFieldType(BASECustomFieldType.STRING);

		cfReceiverLanguage = new BASECustomFieldImpl();
		cfReceiverLanguage.setItemIdentifier("receiverLanguage");
		cfReceiverLanguage.setFieldType(BASECustomFieldType.STRING);

		cfNotifyUser = new BASECustomFieldImpl();
		cfNotifyUser.setItemIdentifier("notifyUser");
		cfNotifyUser.setFieldType(BASECustomFieldType.BOOLEAN);

		cfAuthMethod = new BASECustomFieldImpl();
		cfAuthMethod.setItemIdentifier("authMethod");
		cfAuthMethod.setFieldType(BASECustomFieldType.STRING);

		cfLogin = new BASECustomFieldImpl();
		cfLogin.setItemIdentifier("login");
		cfLogin.setFieldType(BASECustomFieldType.STRING);

		cfPassword = new BASECustomFieldImpl();
		cfPassword.setItemIdentifier("password");
		cfPassword.setFieldType(BASECustomFieldType.STRING);

		cfMustChangePassword = new BASECustomFieldImpl();
		cfMustChangePassword.setItemIdentifier("mustChangePassword");
		cfMustChangePassword.setFieldType(BASECustomFieldType.BOOLEAN);

		cfAdConfigId = new BASECustomFieldImpl();
		cfAdConfigId.setItemIdentifier("adConfigId");
		// Stored as INTEGER, so runCreateOrChangeUser parses the incoming text with
		// Integer.valueOf before setting it.
		cfAdConfigId.setFieldType(BASECustomFieldType.INTEGER);

		cfOidConfigId = new BASECustomFieldImpl();
		cfOidConfigId.setItemIdentifier("oidConfigId");
		cfOidConfigId.setFieldType(BASECustomFieldType.INTEGER);

		cfNonmemberViewer = new BASECustomFieldImpl();
		// The remote identifier is "isNonmemberViewer", which matches the c365_isNonmemberViewer
		// event parameter read in runCreateOrChangeUser.
		cfNonmemberViewer.setItemIdentifier("isNonmemberViewer");
		cfNonmemberViewer.setFieldType(BASECustomFieldType.BOOLEAN);

		cfMfaEnforced = new BASECustomFieldImpl();
		cfMfaEnforced.setItemIdentifier("mfaEnforced");
		cfMfaEnforced.setFieldType(BASECustomFieldType.BOOLEAN);

		cfMember = new BASECustomFieldImpl();
		cfMember.setItemIdentifier("member");
		// Group results from USERGETGROUPS are read by the literal identifier "member" in the
		// usergroupcompliance branch rather than through this descriptor.
		cfMember.setFieldType(BASECustomFieldType.BOOLEAN);

		cfMemberSelection = new BASECustomFieldImpl();
		cfMemberSelection.setItemIdentifier("memberSelection");
		cfMemberSelection.setFieldType(BASECustomFieldType.STRING);

		cfLocked = new BASECustomFieldImpl();
		cfLocked.setItemIdentifier("locked");
		cfLocked.setFieldType(BASECustomFieldType.BOOLEAN);
	}

	/**
	 * Supplies no help object; callers asking for help get null.
	 */
	@Override
	public Help getHelp() {
		return null;
	}

	/**
	 * run removes this prefix plus a colon from the incoming command, so "storage:CreateRoom"
	 * dispatches as "createroom".
	 */
	@Override
	public String getCommandPrefix() {
		return "storage";
	}

	/**
	 * Resolves the client, builds the connection context, then dispatches on the command suffix;
	 * each branch sets commandResult, and a few return early on their first error, while the batch
	 * branches keep going and report partial failure only in the message text.
	 */
	@Override
	public CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params,
			CockpitManagerFeature feature, CockpitListenerEvent event, List<CockpitAdapterDataEntry> incomingDataList,
			CockpitAdapterDataEntry incomingData, CockpitGenericDataHierarchy incomingDataParent) {

		CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();

		// The client comes only from the cache; when absent getClient returns null, and uploadFile
		// is the only path that checks for that before calling the client.
		SimpleClientBaseHttpClient<IBASEObject, Object> client = getClient("dracoon");

		// preprocess command
		String execute = command;
		// Every occurrence of the prefix with colon is removed and the rest is lower-cased, so
		// matching in the switch is case-insensitive.
		execute = StringUtils.replace(execute, getCommandPrefix() + ":", "");
		execute = execute.toLowerCase();
		// Every command except upload is logged on entry; uploads are logged only on retry and on
		// failure.
		if (!StringUtils.equals(execute, "upload")) {
			LOGGER.info("Storage command for file run: {}", command);
		}

		// check for configuration to execute command context
		ApplicationContext applicationContext = null;
		Map<String, String> cockpitProps = null;
		try {

			// The event names the credentials profile; PropertiesHandler loads that profile's
			// settings, and a missing profile surfaces as the ConfigException handled below.
			String credentialsProfile = event.getCredentials();
			cockpitProps = PropertiesHandler.getPropertiesForProfile(params, credentialsProfile);
			// Each connection setting falls back to an empty string when the profile lacks it.
			String username = (String) ParamUtils.getParam(cockpitProps, "username", "");
			String password = (String) ParamUtils.getParam(cockpitProps, "password", "");
			String host = (String) ParamUtils.getParam(cockpitProps, "host", "");
			String protocol = (String) ParamUtils.getParam(cockpitProps, "protocol", "");
			String port = (String) ParamUtils.getParam(cockpitProps, "port", "");
			String contextPath = (String) ParamUtils.getParam(cockpitProps, "contextPath", "");
			String clientId = (String) ParamUtils.getParam(cockpitProps, "clientId", "");
			String clientSecret = (String) ParamUtils.getParam(cockpitProps, "clientSecret", "");
			// The port goes through Integer.parseInt, so an empty or non-numeric port throws
			// NumberFormatException, which the ConfigException handler below does not catch.
			applicationContext = new ApplicationContext(
					username,
					password,
					protocol,
					host,
					Integer.parseInt(port),
					contextPath,
					"DRACOON",
					"DRACOON",
					"DRACOON");
			applicationContext.setClientId(clientId);
			applicationContext.setClientSecret(clientSecret);
		} catch (ConfigException e1) {
			LOGGER.error("Dracoon Config missing", e1);
			commandResult.setError("Dracoon Config missing");
			return commandResult;
		}

		// A command with nothing after the prefix, such as "storage:", skips the switch and
		// returns the untouched response.
		if (StringUtils.isNotBlank(execute)) {
			switch (execute) {
			case "upload":
				// for upload we do not want execute incoming data entries
				for (int retry = 5; retry > 0; retry--) {
					commandResult = uploadFile(event, client, applicationContext);
					if (commandResult.isSuccess()) {
						break;
					}
					LOGGER.info("Retry uploading file to dracoon:" + (String) ParamUtils.getParam(event.getParams(), "FILELOCATION", ""));
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				// write the failed file location into a json file for follow up handling
				if (!commandResult.isSuccess()) {
					// After every attempt fails, the file location is JSON-encoded with Gson and
					// appended to "<event key>-files.json" in the execution location; each failed
					// upload adds one quoted, escaped JSON string.
					String failedFilesLocation = getFileLocationInExec(params, event, event.getKey() + "-files.json");
					Gson gson = GsonCockpit.createDefault();
					String input = gson.toJson(ParamUtils.getParam(event.getParams(), "FILELOCATION", ""));
					FileUtils.appendStringToFile(failedFilesLocation, input);
				}
				break;
			// Works in two modes: with an incoming list each row's "Gruppe" column names a group
			// to create, otherwise the single "group" event parameter does.
			case "creategroup":
				if (incomingDataList != null) {
					boolean allSuccess = true;
					// A blank name or a failed CREATEGROUP marks allSuccess false but does not
					// stop the remaining rows.
					for (CockpitAdapterDataEntry e : incomingDataList) {
						String group = e.getAsString("Gruppe");
						if (StringUtils.isNotBlank(group)) {

							IDTXContributor contributor = new DTXContributorImpl();
							contributor.setUserId(group);
							CockpitHttpResponse<IBASEObject> resp = client.callAction(applicationContext,
									"CREATEGROUP",
									contributor);
							if (resp.isSuccess()) {
								LOGGER.info("Group added: " + group);
							} else {
								LOGGER.error("Error group" + group + "not added: " + resp.getResponse());
								allSuccess = false;
							}
						} else {
							LOGGER.error("No group name specified");
							allSuccess = false;
						}
					}
					// Both outcomes go through setSuccess, so callers that check isSuccess see
					// success even after a partial failure; only the message text differs.
					if (allSuccess) {
						commandResult.setSuccess("All groups added");
					} else {
						commandResult.setSuccess("Error: Not all groups added");
					}
				} else {

					// Single-group mode reports a failed call or missing name through setError,
					// unlike the list mode above.
					String group = (String) ParamUtils.getParam(event.getParams(), "group", null);
					// params
					if (StringUtils.isNotBlank(group)) {
						IDTXContributor contributor = new DTXContributorImpl();
						contributor.setUserId(group);
						CockpitHttpResponse<IBASEObject> resp = client.callAction(applicationContext, "CREATEGROUP", contributor);
						if (resp.isSuccess()) {
							commandResult.setSuccess("Group added: " + group);
						} else {
							commandResult.setError("Error group" + group + "not added: " + resp.getResponse());
						}
					} else {
						commandResult.setError("No group name specified");
					}
				}
				break;
			case "createroom":
				// The event's own parameters feed runCreateRoom, so callers must supply the
				// c365_-prefixed keys it reads.
				commandResult = runCreateRoom(event, client, applicationContext);
				break;
			case "createuser":
				// Same as createroom: the event's c365_ parameters are read directly by
				// runCreateOrChangeUser.
				commandResult = runCreateOrChangeUser(event, client, applicationContext);
				break;
			case "createandassignrooms":
				// Without an incoming list this branch does nothing and returns the empty
				// response.
				if (incomingDataList != null) {

					boolean allSuccess = true;
					for (CockpitAdapterDataEntry e : incomingDataList) {
						CockpitListenerEvent roomCreationEvent = new CockpitListenerEvent();

						// Path and name are joined without a separator, so "Pfad" must end with a
						// slash: "Projects/" plus "Alpha" gives "Projects/Alpha".
						String fullPath = StringUtils.trim(e.getAsString("Pfad")) + StringUtils.trim(e.getAsString("Name"));
						roomCreationEvent.addParam("c365_roomPath", fullPath);

						// Inheritance and admin settings come from the command event, not the row,
						// so every room in the batch gets the same values; the Boolean object is
						// accepted because runCreateRoom reads it through String.valueOf.
						Boolean inheritPermissions = Boolean.valueOf((String) ParamUtils.getParam(event.getParams(), "inheritPermissions", "false"));
						roomCreationEvent.addParam("c365_adminUser", ParamUtils.getParam(event.getParams(), "adminUser", null));
						roomCreationEvent.addParam("c365_adminGroup", ParamUtils.getParam(event.getParams(), "adminGroup", null));
						roomCreationEvent.addParam("c365_inheritPermissions", inheritPermissions.booleanValue());

						CockpitHttpResponse<CockpitGenericData> res = runCreateRoom(roomCreationEvent, client, applicationContext);
						if (!res.isSuccess()) {
							allSuccess = false;
						}

						// Runs even when room creation failed, setting an expiration period of
						// 3650 on the path; each failure only clears allSuccess.
						res = roomModifyPolicies(applicationContext,
								client,
								fullPath, 3650);
						if (!res.isSuccess()) {
							allSuccess = false;
						}

						// read additional user or groups
						for (String key : e.keySet()) {
							if (!key.equals("Name") && !key.equals("Pfad") && !key.equals("id")) {
								String val = e.getAsString(key);
								// Reset so an unrecognized cell value is not judged by the
								// previous column's response.
								res = null;
								if (StringUtils.isNotBlank(val)) {
									switch (val) {
									// "x" grants read, create, change, delete, both shares and
									// recycle-bin read and restore, but not manage or recycle-bin
									// delete.
									case "x":
										// Darf lesen, schreiben und Dateien löschen
										res = roomAddUserOrGroup(applicationContext, client,
												fullPath,
												false,
												key,
												"autoallow",
												false, // permissionManage
												true, // permissionRead
												true, // permissionCreate
												true, // permissionChange
												true, // permissionDelete
												true, // permissionDownloadShare
												true, // permissionUploadShare
												true, // readRecycleBin
												true, // restoreRecycleBin
												false // deleteRecycleBin
										);
										break;
									// "L" grants only read and download shares.
									case "L":
										// Darf nur lesen
										res = roomAddUserOrGroup(applicationContext, client,
												fullPath,
												false,
												key,
												"autoallow",
												false, // permissionManage
												true, // permissionRead
												false, // permissionCreate
												false, // permissionChange
												false, // permissionDelete
												true, // permissionDownloadShare
												false, // permissionUploadShare
												false, // readRecycleBin
												false, // restoreRecycleBin
												false // deleteRecycleBin
										);
										break;
									// "S" and "O" both grant every permission, including manage.
									case "S":
									case "O":
										// manage
										res = roomAddUserOrGroup(applicationContext, client,
												fullPath,
												false,
												key,
												"autoallow",
												true, // permissionManage
												true, // permissionRead
												true, // permissionCreate
												true, // permissionChange
												true, // permissionDelete
												true, // permissionDownloadShare
												true, // permissionUploadShare
												true, // readRecycleBin
												true, // restoreRecycleBin
												true // deleteRecycleBin
										);
										break;
									// An unknown value is logged only; res stays null, so it does
									// not clear allSuccess.
									default:
										LOGGER.error("Unknown string in table found:" + val);

									}

									if (res != null && !res.isSuccess()) {
										allSuccess = false;
									}
								}
							}
						}

						// add Team ICT permission with management permissions
						res = roomAddUserOrGroup(applicationContext, client,
								fullPath,
								false,
								"Team ICT",
								"autoallow",
								true, // permissionManage
								true, // permissionRead
								true, // permissionCreate
								true, // permissionChange
								true, // permissionDelete
								true, // permissionDownloadShare
								true, // permissionUploadShare
								true, // readRecycleBin
								true, // restoreRecycleBin
								true // deleteRecycleBin
						);
						if (!res.isSuccess()) {
							allSuccess = false;
						}

					}
					// As in creategroup, partial failure is still reported through setSuccess with
					// a different message.
					if (allSuccess) {
						commandResult.setSuccess("All groups added");
					} else {
						commandResult.setSuccess("Error: Not all groups added");
					}
				}
				break;
			case "disableuser":
			case "enableuser": {
				// read user and naming parameters
				Map<String, Object> envParams = prepareAndEvaluateEnvironmentVariables(event);
				String userName = (String) envParams.get("user");
				if (userName != null) {
					String dracoonUser = StringUtils.trim(userName);

					String domain = (String) envParams.get("domain");
					if (StringUtils.isNotBlank(domain) && !StringUtils.contains(dracoonUser, "@")) {
						dracoonUser = dracoonUser + "@" + StringUtils.trim(domain);
					}
					String prefix = (String) envParams.get("usernamePrefix");
					String dracoonUserWithPrefix = null;
					if (StringUtils.isNotBlank(prefix) && !StringUtils.startsWith(dracoonUser, prefix)) {
						dracoonUserWithPrefix = StringUtils.trim(prefix) + dracoonUser;
					} else {
						dracoonUserWithPrefix = dracoonUser;
					}

					IDTXContributor contributor = new DTXContributorImpl();
					contributor.setUserId(dracoonUserWithPrefix);
					// Disable sets the locked field true and enable sets it false; both are sent
					// through the same MODIFYUSER action.
					if (execute.equals("disableuser")) {
						CustomFieldService.setCustomField(contributor, cfLocked, true, BASECustomFieldType.BOOLEAN);
					} else {
						CustomFieldService.setCustomField(contributor, cfLocked, false, BASECustomFieldType.BOOLEAN);
					}

					CockpitHttpResponse<IBASEObject> disable = client.callAction(applicationContext, "MODIFYUSER", contributor);

					if (disable.isSuccess()) {
						if (execute.equals("disableuser")) {
							LOGGER.info("User " + dracoonUserWithPrefix + "disabled");
							commandResult.setSuccess("User " + dracoonUserWithPrefix + " disabled");
						} else {
							LOGGER.info("User " + dracoonUserWithPrefix + "enabled");
							commandResult.setSuccess("User " + dracoonUserWithPrefix + " enabled");
						}
					} else {
						LOGGER.error("Error enabling/disabling user " + dracoonUserWithPrefix);
						commandResult.setError("Error enabling user " + dracoonUserWithPrefix);
					}

				} else {
					// A missing user ends the run immediately with an error.
					LOGGER.error("No user specified");
					commandResult.setError("No user specified");
					return commandResult;
				}
				break;
			}
			case "changeuser": {
				// lese alle user
				prepareAndEvaluateEnvironmentVariables(event);
				// GETALLUSERS takes no payload and returns every user; a failure ends the run at
				// once.
				CockpitHttpResponse<IBASEObject> allUsersResponse = client.callAction(applicationContext, "GETALLUSERS",
						null);
				if (!allUsersResponse.isSuccess()) {
					LOGGER.error("Error reading all users");
					commandResult.setError("Error reading all users");
					return commandResult;
				}
				List<IBASEObject> allUsers = allUsersResponse.getResultList();
				for (IBASEObject obj : allUsers) {
					// The cast expects every returned object to be an IDTXContributor; any other
					// type throws ClassCastException.
					IDTXContributor u = (IDTXContributor) obj;
					String dracoonUserWithPrefix = u.getUserId();
					// Only users whose id starts with "Mitarbeiter Zugang" are changed, getting
					// auth method "openid" and OIDC config id 4 through MODIFYUSER; others are
					// logged and left alone.
					if (StringUtils.startsWith(dracoonUserWithPrefix, "Mitarbeiter Zugang")) {
						IDTXContributor chCont = new DTXContributorImpl();
						chCont.setUserId(dracoonUserWithPrefix);
						// login Method ändern
						CustomFieldService.setCustomField(chCont, cfAuthMethod, "openid",
								BASECustomFieldType.STRING);
						CustomFieldService.setCustomField(chCont, cfOidConfigId, 4,
								BASECustomFieldType.INTEGER);
						CockpitHttpResponse<IBASEObject> change = client.callAction(applicationContext, "MODIFYUSER", chCont);
						if (change.isSuccess()) {
							LOGGER.info("User " + dracoonUserWithPrefix + "changed");
							// commandResult is overwritten for every changed user, so the final
							// result reflects only the last user processed.
							commandResult.setSuccess("User " + dracoonUserWithPrefix + " changed");
						} else {
							LOGGER.error("Error changing user " + dracoonUserWithPrefix);
							commandResult.setError("Error changing user " + dracoonUserWithPrefix);
						}
					} else {
						LOGGER.info("User " + dracoonUserWithPrefix + "not from Mitarbeiter Zugang - no change");
					}
				}
				break;
			}
			case "createuserwithhomeroom":
				commandResult.setSuccess("User creation succesfull");
				break;
			// Without an incoming list this branch does nothing and returns the empty response.
			case "usermigration":
				// user migration
				if (incomingDataList != null) {

					boolean allSuccess = true;
					for (CockpitAdapterDataEntry e : incomingDataList) {

						// check if intern and active:

						String nameWithEmail = StringUtils.trim(e.getAsString("Login-ID (Windows)"));
						String empStatus = StringUtils.trim(e.getAsString("Mitarbeiterstatus"));
						String identity = StringUtils.trim(e.getAsString("Identity"));

						// A row is migrated only when its login is present and not "-", its status
						// is "Aktiv" and its identity is "intern"; other rows are skipped
						// silently.
						if (StringUtils.isNotBlank(nameWithEmail) &&
								!StringUtils.equals(nameWithEmail, "-") &&
								StringUtils.equals(empStatus, "Aktiv") &&
								StringUtils.equals(identity, "intern")) {
							String userPrefix = (String) ParamUtils.getParam(event.getParams(), "oiPrefix", "");

							String dracoonUser = userPrefix + nameWithEmail;

							// only create user if do not exists:

							CockpitHttpResponse<CockpitGenericData> um = searchUserOrGroup(client, applicationContext, "user",
									dracoonUser);
							// An existing user is not created again, but still goes through the
							// home room and group steps below.
							if (um.isSuccess()) {
								LOGGER.info("User already exists " + dracoonUser);
							} else {

								CockpitListenerEvent userEvent = new CockpitListenerEvent();
								userEvent.addParam("c365_firstName", StringUtils.trim(e.getAsString("First Name")));
								userEvent.addParam("c365_lastName", StringUtils.trim(e.getAsString("Last Name")));
								userEvent.addParam("c365_email", nameWithEmail);
								userEvent.addParam("c365_notifyUser", "false");
								userEvent.addParam("c365_authMethod", "openid");
								userEvent.addParam("c365_login", nameWithEmail);
								userEvent.addParam("c365_isNonmemberViewer", "true");
								// The login value serves as both email and login, and the "oi"
								// parameter is passed on as the OIDC config id, which
								// runCreateOrChangeUser casts to String and parses as an integer.
								userEvent.addParam("c365_oidConfigId", ParamUtils.getParam(event.getParams(), "oi", null));
								CockpitHttpResponse<CockpitGenericData> res = runCreateOrChangeUser(userEvent, client, applicationContext);
								if (!res.isSuccess()) {
									allSuccess = false;
									LOGGER.error("Error creating new user " + dracoonUser);
									// A failed creation skips the home room and group steps for
									// this row only.
									continue;
								} else {
									LOGGER.info("Creating new user " + dracoonUser);
								}
							}

							// creating home room
							String homeBasePath = (String) ParamUtils.getParam(event.getParams(), "homeBasePath", "/");
							String roomPath = homeBasePath + StringUtils.split(nameWithEmail, "@")[0];
							String homeAdminGroup = (String) ParamUtils.getParam(event.getParams(), "homeAdminGroup", "");
							CockpitListenerEvent roomCreationEvent = new CockpitListenerEvent();
							roomCreationEvent.addParam("c365_roomPath", roomPath);
							roomCreationEvent.addParam("c365_adminGroup", homeAdminGroup);
							roomCreationEvent.addParam("c365_inheritPermissions", false);
							// The quota is passed as text; runCreateRoom parses it with
							// Integer.parseInt and skips it when it is "0".
							roomCreationEvent.addParam("c365_quota", "1024");
							CockpitHttpResponse<CockpitGenericData> res = runCreateRoom(roomCreationEvent, client, applicationContext);
							if (!res.isSuccess()) {
								allSuccess = false;
							}

							// Like createandassignrooms, the policy call runs even when room
							// creation failed.
							res = roomModifyPolicies(applicationContext,
									client,
									roomPath, 3650);
							if (!res.isSuccess()) {
								allSuccess = false;
							}

							// Add Team ICT: full permissions
							res = roomAddUserOrGroup(applicationContext, client,
									roomPath,
									false,
									"Team ICT",
									"autoallow",
									true, // permissionManage
									true, // permissionRead
									true, // permissionCreate
									true, // permissionChange
									true, // permissionDelete
									true, // permissionDownloadShare
									true, // permissionUploadShare
									true, // readRecycleBin
									true, // restoreRecycleBin
									true // deleteRecycleBin
							);
							if (!res.isSuccess()) {
								allSuccess = false;
							}

							// Add user: all permissions except manage and delete recycle bin
							res = roomAddUserOrGroup(applicationContext, client,
									roomPath,
									true, // add User
									dracoonUser,
									"autoallow",
									false, // permissionManage
									true, // permissionRead
									true, // permissionCreate
									true, // permissionChange
									true, // permissionDelete
									true, // permissionDownloadShare
									true, // permissionUploadShare
									true, // readRecycleBin
									true, // restoreRecycleBin
									false // deleteRecycleBin
							);
							if (!res.isSuccess()) {
								allSuccess = false;
							}

							// add to Group: QM lesen
							res = runAddOrRemoveUserToGroup(client, applicationContext, dracoonUser, "QM lesen", true);
							if (!res.isSuccess()) {
								allSuccess = false;
							}

							// add to Group: Shared
							res = runAddOrRemoveUserToGroup(client, applicationContext, dracoonUser, "Shared", true);
							if (!res.isSuccess()) {
								allSuccess = false;
							}

							// add to group News
							res = runAddOrRemoveUserToGroup(client, applicationContext, dracoonUser, "News", true);
							if (!res.isSuccess()) {
								allSuccess = false;
							}
						}
					}
					// Partial failure again goes through setSuccess, with only the message telling
					// the outcomes apart.
					if (allSuccess) {
						commandResult.setSuccess("User migration finished successfully");
					} else {
						commandResult.setSuccess("Error: At least on error in user migration");
					}
				}
				break;
			case "groupassignment":

				// Without an incoming list this branch does nothing and returns the empty
				// response.
				if (incomingDataList != null) {

					boolean allSuccess = true;

					// groupUsers maps each row's group to its direct users; groupGroups holds only
					// groups that still have nested groups to resolve.
					Set<String> allGroups = Sets.newHashSet();
					Map<String, Set<String>> groupUsers = Maps.newHashMap();
					Map<String, Set<String>> groupGroups = Maps.newHashMap();

					// When set, limits the membership step to the listed users; here it stays
					// null, so every user passes.
					List<String> executeOnlyFor = null;

					String userPrefix = (String) ParamUtils.getParam(event.getParams(), "oiPrefix", "");
					String domain = (String) ParamUtils.getParam(event.getParams(), "domain", "");

					// All row names are collected first so that a member can be classed as a group
					// or user whatever the row order.
					Set<String> groupNames = Sets.newHashSet();
					for (CockpitAdapterDataEntry e : incomingDataList) {
						String groupName = StringUtils.trim(e.getAsString("Name"));
						groupNames.add(groupName);
					}
					for (CockpitAdapterDataEntry e : incomingDataList) {

						String groupName = StringUtils.trim(e.getAsString("Name"));
						// Members are split on commas but not trimmed, so a group name with
						// surrounding spaces is treated as a user.
						String[] members = StringUtils.split(StringUtils.trim(e.getAsString("Members")), ",");

						Set<String> users = Sets.newHashSet();
						Set<String> groups = Sets.newHashSet();
						if (members != null && members.length > 0) {
							for (int i = 0; i < members.length; i++) {
								if (groupNames.contains(members[i])) {
									groups.add(members[i]);
								} else {
									users.add(members[i]);
								}
							}
						}
						// A repeated group name replaces the earlier row's sets rather than
						// merging with them.
						groupUsers.put(groupName, users);
						if (groups.size() > 0) {
							groupGroups.put(groupName, groups);
						}
					}

					// resolve groups recursively and add all users to group
					while (groupGroups.size() > 0) {
						boolean merged = false;
						Iterator<Map.Entry<String, Set<String>>> it = groupGroups.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, Set<String>> e = it.next();
							String gName = e.getKey();
							Set<String> gGroups = e.getValue();

							Iterator<String> gGroupsIt = gGroups.iterator();
							while (gGroupsIt.hasNext()) {
								String g = gGroupsIt.next();
								if (groupGroups.containsKey(g) && !(groupGroups.get(g).size() == 1 && groupGroups.get(g).contains(gName))) {
									// continue waiting for group resolving
								} else {
									// resolve direct if group group is empty
									groupUsers.get(gName).addAll(groupUsers.get(g));
									gGroupsIt.remove();
									merged = true;
								}

							}

							// A group with no pending subgroups is dropped from groupGroups, which
							// is what lets its parents merge it in later passes.
							if (gGroups.isEmpty()) {
								it.remove();
							}
						}
						// Without this branch a cycle of three or more would never become
						// mergeable, and the outer loop would spin forever.
						if (!merged) {
							// The groups left wait on each other in a cycle of three or more: each
							// takes the users of its subgroups until no user set grows.
							boolean grown = true;
							while (grown) {
								grown = false;
								for (Map.Entry<String, Set<String>> e : groupGroups.entrySet()) {
									for (String g : e.getValue()) {
										grown |= groupUsers.get(e.getKey()).addAll(groupUsers.get(g));
									}
								}
							}
							groupGroups.clear();
						}
					}

					// Remembers users not found remotely so that each missing user is searched
					// only once, even when listed in several groups.
					List<String> notFoundUsers = Lists.newArrayList();
					// check if user exists in dracoon, add to groups
					for (String gName : groupUsers.keySet()) {
						Set<String> users = groupUsers.get(gName);
						for (String us : users) {
							// function for testing with only some user
							if (executeOnlyFor != null && !executeOnlyFor.contains(us)) {
								continue;
							}
							if (notFoundUsers.contains(us)) {
								continue;
							}

							String fullUsername = userPrefix + us + "@" + domain;

							// search user if user exists:
							CockpitHttpResponse<CockpitGenericData> uExists = searchUserOrGroup(client, applicationContext, "user",
									fullUsername);
							if (uExists.isSuccess()) {
								CockpitHttpResponse<CockpitGenericData> res = runAddOrRemoveUserToGroup(client, applicationContext, fullUsername,
										gName, true);
								if (!res.isSuccess()) {
									allSuccess = false;
								}
							} else {
								notFoundUsers.add(us);
								continue;
							}

						}
					}

					// write not found users into a file for follow up handling
					String missingUsersLocation = getFileLocationInExec(params, event, event.getKey() + "-missingusers.json");
					for (String us : notFoundUsers) {
						FileUtils.appendStringToFile(missingUsersLocation, us);
					}

					// Reported through setSuccess either way, with only the message telling the
					// outcomes apart.
					if (allSuccess) {
						commandResult.setSuccess("User migration finished successfully");
					} else {
						commandResult.setSuccess("Error: At least on error in user migration");
					}
				}

				break;
			case "roomaddgroup":
				LOGGER.error("Direct usage not yet necessary -> TODO");
				break;
			case "searchuser":
				LOGGER.error("Direct usage not yet necessary -> TODO");
				break;
			case "usergroupcompliance": {

				// Expects "groups" as a JSON array of ADGroup and "user" as a name, which is
				// completed with domain and prefix exactly as in disableuser and enableuser.
				Map<String, Object> envParams = prepareAndEvaluateEnvironmentVariables(event);
				Gson gson = GsonCockpit.createDefault();
				String gr = (String) envParams.get("groups");
				ArrayList<ADGroup> groups = gson.fromJson(gr, new TypeToken<ArrayList<ADGroup>>() {
				}.getType());

				String userStr = (String) envParams.get("user");

				String domain = (String) envParams.get("domain");
				if (StringUtils.isNotBlank(domain) && !StringUtils.contains(userStr, "@")) {
					userStr = userStr + "@" + StringUtils.trim(domain);
				}

				String prefix = (String) envParams.get("usernamePrefix");
				if (StringUtils.isNotBlank(prefix) && !StringUtils.startsWith(userStr, prefix)) {
					userStr = StringUtils.trim(prefix) + userStr;
				}

				IDTXContributor user = new DTXContributorImpl();
				user.setUserId(userStr);
				// The "any" member selection asks USERGETGROUPS for every group, each with a
				// member flag, so groups the user is not in can also be compared.
				CustomFieldService.setCustomField(user, cfMemberSelection, "any", BASECustomFieldType.STRING);

				// user get groups
				CockpitHttpResponse<IBASEObject> dracoonGroupsResponse = client.callAction(applicationContext, "USERGETGROUPS",
						user);
				if (dracoonGroupsResponse.isSuccess() && dracoonGroupsResponse.getResult() != null) {
					IDTXContributor drUser = (IDTXContributor) dracoonGroupsResponse.getResult();

					// check that all groups are present in dracoon
					// --> if not: create groups
					// check that user is in all ad groups
					Map<String, ADGroup> adGroups = Maps.newHashMap();
					List<String> addedDracoonGroups = Lists.newArrayList();
					List<String> removedDracoonGroups = Lists.newArrayList();

					// One contributor carries the user as a related person and is reused for every
					// add and remove, with its user id reset to the target group name just before
					// each call.
					ICRMPerson changePerson = new CRMPersonImpl();
					changePerson.setItemIdentifierUser(user.getUserId());
					IDTXContributor changeContributor = new DTXContributorImpl();
					changeContributor.addRelatedPersons(changePerson);

					for (ADGroup group : groups) {
						adGroups.put(group.getName(), group);
					}
					for (IDTXContributorGroup cg : drUser.getGroups()) {
						cg.getObjexternalcontentproviderrecordid();
						String cgName = cg.getSubjectMLString_de();
						// On Windows the group name is encoded in the platform default charset and
						// the bytes are decoded again as UTF-8.
						if (SystemUtils.IS_OS_WINDOWS) {
							try {
								cgName = new String(cgName.getBytes(), "UTF-8");
							} catch (UnsupportedEncodingException e) {
								LOGGER.error("Error unsupported encoding");
								commandResult.setError("Error unsupported encoding");
								return commandResult;
							}
						}
						// Each returned group must carry a non-null boolean member flag; a missing
						// value cannot be unboxed.
						Boolean member = (Boolean) CustomFieldService.getCustomFieldValue(cg, "member");
						if (member) {
							// dracoon user is in group - should still be member (if not remove)
							if (adGroups.containsKey(cgName)) {
								// ok
								adGroups.remove(cgName);
							} else {
								// not in active directory group - remove
								changeContributor.setUserId(cgName);
								CockpitHttpResponse<IBASEObject> groupUserResponse = client.callAction(applicationContext,
										"GROUPREMOVEUSER", changeContributor);
								if (groupUserResponse.isSuccess()) {
									removedDracoonGroups.add(cgName);
								} else {
									LOGGER.error("Error removing user " + changePerson.getItemIdentifier() + " to group "
											+ changeContributor.getUserId());
									commandResult.setError("Error removing user " + changePerson.getItemIdentifier() + " to group "
											+ changeContributor.getUserId());
									// The first failed change ends the run with an error, leaving
									// earlier adds and removes in place.
									return commandResult;
								}
							}
						} else {
							// dracoon user is not in this group - check if user should belong to this group
							if (adGroups.containsKey(cgName)) {
								// yes should belong to

								// add user to group
								changeContributor.setUserId(cgName);
								CockpitHttpResponse<IBASEObject> groupUserResponse = client.callAction(applicationContext, "GROUPADDUSER",
										changeContributor);
								if (groupUserResponse.isSuccess()) {
									addedDracoonGroups.add(cgName);
									// do not add again
									adGroups.remove(cgName);
								} else {
									LOGGER.error("Error adding user " + changePerson.getItemIdentifier() + " to group " + changeContributor.getUserId());
									commandResult.setError("Error adding user " + changePerson.getItemIdentifier() + " to group "
											+ changeContributor.getUserId());
									return commandResult;
								}
							}
						}
					}

					// Only when this parameter is "true" are the leftover listed groups created
					// and the user added to each; otherwise they are left out.
					Boolean newAdGroups = Boolean
							.valueOf((String) ParamUtils.getParam(event.getParams(), "createAndAssignNewADGroups", "false"));
					if (newAdGroups != null && newAdGroups) {
						// create the remaining active directory groups and add the user
						for (String groupName : adGroups.keySet()) {
							// create group
							IDTXContributor newGroup = new DTXContributorImpl();
							newGroup.setUserId(groupName);
							CockpitHttpResponse<IBASEObject> groupRes = client.callAction(applicationContext,
									"CREATEGROUP", newGroup);
							if (groupRes.isSuccess()) {
								// add user to group
								changeContributor.setUserId(groupName);
								CockpitHttpResponse<IBASEObject> groupUserResponse = client.callAction(applicationContext,
										"GROUPADDUSER", changeContributor);
								if (groupUserResponse.isSuccess()) {
									addedDracoonGroups.add(groupName);
								} else {
									LOGGER.error("Error adding user " + changePerson.getItemIdentifier() + " to group " + changeContributor.getUserId());
									commandResult.setError("Error adding user " + changePerson.getItemIdentifier() + " to group "
											+ changeContributor.getUserId());
									return commandResult;
								}
							} else {
								LOGGER.error("Error adding user " + changePerson.getItemIdentifier() + " to group " + changeContributor.getUserId());
								commandResult.setError("Error adding user " + changePerson.getItemIdentifier() + " to group " + changeContributor.getUserId());
								return commandResult;
							}
						}
					}

					commandResult.setSuccess("User Group compliance successfull");
				} else {
					LOGGER.error("Command userGroupCompliance: not able to read dracoon groups");
					commandResult.setError("Command userGroupCompliance: not able to read dracoon groups");
					return commandResult;
				}
				break;
			}
			case "updatecomplianceinformation": {
				// Uses a second client, obtained through ClientUtils for the same credentials,
				// instead of the cached storage client.
				CockpitHttpClient clientCockpit = ClientUtils
						.getClient(params, event.getCredentials(), null)
						.getClient();

				// Posts two groups with fixed ids and names, then a user with fixed ids that
				// references both groups through ObjectRef, and reports success without checking
				// the post results.
				IDTXContributorGroup group = new DTXContributorGroupImpl("DRACOON", "GRP001", "GRP001");
				group.setSubjectMLString_de("Gruppe 01");
				clientCockpit.postForId(group);
				IDTXContributorGroup group2 = new DTXContributorGroupImpl("DRACOON", "GRP002", "GRP002");
				group2.setSubjectMLString_de("Gruppe 02");
				clientCockpit.postForId(group2);

				IDTXContributor user = new DTXContributorImpl("DRACOON", "UID-4444", "UID-444");
				user.addGroupsByRef(new ObjectRef(group, true));
				user.addGroupsByRef(new ObjectRef(group2, true));
				clientCockpit.postForId(user);

				commandResult.setSuccess("Compliance test successfull");
				break;
			}
			// "searchgroup" and every unrecognized command leave commandResult untouched and
			// return it empty.
			case "searchgroup":
			default:
				break;
			}
		}

		return commandResult;
	}

	/**
	 * Identifies the room only by its absolute path and sends the expiration period as an integer
	 * field through ROOMMODIFYPOLICIES; the batch callers always pass 3650.
	 */
	public CockpitHttpResponse<CockpitGenericData> roomModifyPolicies(ApplicationContext applicationContext,
			SimpleClientBaseHttpClient<IBASEObject, Object> client,
			String roomPath,
			int expirationPeriod) {

		CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();

		// prepare room object
		ICONTENTFolder room = new CONTENTFolderImpl();
		room.setAbsolutelocation(roomPath);

		CustomFieldService.setCustomField(room, cfExpirationPeriod, expirationPeriod,
				BASECustomFieldType.INTEGER);

		CockpitHttpResponse<IBASEObject> createResponse = client.callAction(applicationContext, "ROOMMODIFYPOLICIES", room);
		if (createResponse.isSuccess()) {
			LOGGER.info("Added/updated policies to room " + roomPath);
			commandResult.setSuccess("Added/updated policies to room " + roomPath);
		} else {
			LOGGER.error("Error adding/updating policies to room " + roomPath);
			commandResult.setError("Error adding/updating policies to room " + roomPath);
		}
		return commandResult;

	}

	/**
	 * Builds a room object addressed by path and sends one grant: a user is named through the
	 * userName field and ROOMADDUSER, a group through groupName, the member acceptance value and
	 * ROOMADDGROUP. All ten permission flags are always sent, false ones included, and
	 * memberAcceptance is ignored for users.
	 */
	public CockpitHttpResponse<CockpitGenericData> roomAddUserOrGroup(ApplicationContext applicationContext,
			SimpleClientBaseHttpClient<IBASEObject, Object> client,
			String roomPath,
			boolean user,
			String name,
			String memberAcceptance,
			boolean permissionManage,
			boolean permissionRead,
			boolean permissionCreate,
			boolean permissionChange,
			boolean permissionDelete,
			boolean permissionDownloadShare,
			boolean permissionUploadShare,
			boolean readRecycleBin,
			boolean restoreRecycleBin,
			boolean deleteRecycleBin) {

		CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();

		// prepare room object
		ICONTENTFolder room = new CONTENTFolderImpl();
		room.setAbsolutelocation(roomPath);

		// set user and group name
		if (user) {
			CustomFieldService.setCustomField(room, cfUserName, name, BASECustomFieldType.STRING);
		} else {
			CustomFieldService.setCustomField(room, cfGroupName, name, BASECustomFieldType.STRING);
			CustomFieldService.setCustomField(room, cfNewGroupMemberAcceptance, memberAcceptance,
					BASECustomFieldType.STRING);
		}

		// set permissions:
		CustomFieldService.setCustomField(room, cfNodePermissionManage, permissionManage, BASECustomFieldType.BOOLEAN);
		CustomFieldService.setCustomField(room, cfNodePermissionRead, permissionRead, BASECustomFieldType.BOOLEAN);
		CustomFieldService.setCustomField(room, cfNodePermissionCreate, permissionCreate, BASECustomFieldType.BOOLEAN);
		CustomFieldService.setCustomField(room, cfNodePermissionChange, permissionChange, BASECustomFieldType.BOOLEAN);
		CustomFieldService.setCustomField(room, cfNodePermissionDelete, permissionDelete, BASECustomFieldType.BOOLEAN);
		CustomFieldService.setCustomField(room, cfNodePermissionManageDownloadShare, permissionDownloadShare,
				BASECustomFieldType.BOOLEAN);
		CustomFieldService.setCustomField(room, cfNodePermissionManageUploadShare, permissionUploadShare,
				BASECustomFieldType.BOOLEAN);
		CustomFieldService.setCustomField(room, cfNodePermissionReadRecycleBin, readRecycleBin,
				BASECustomFieldType.BOOLEAN);
		CustomFieldService.setCustomField(room, cfNodePermissionRestoreRecycleBin, restoreRecycleBin,
				BASECustomFieldType.BOOLEAN);
		CustomFieldService.setCustomField(room, cfNodePermissionDeleteRecycleBin, deleteRecycleBin,
				BASECustomFieldType.BOOLEAN);

		CockpitHttpResponse<IBASEObject> createResponse;
		if (user) {
			createResponse = client.callAction(applicationContext, "ROOMADDUSER", room);
		} else {
			createResponse = client.callAction(applicationContext, "ROOMADDGROUP", room);
		}

		if (createResponse.isSuccess()) {
			LOGGER.info("Added/updated " + name + " to room " + roomPath);
			commandResult.setSuccess("Added/updated " + name + " to room " + roomPath);
		} else {
			LOGGER.error("Error adding " + name + " to room " + roomPath);
			commandResult.setError("Error adding " + name + " to room " + roomPath);
		}
		return commandResult;
	}

	/**
	 * Reads the local path, name and relative folder from the event, builds the target folder
	 * chain, and creates either a file linked to the deepest folder or the deepest folder itself.
	 * Example: base "/Archive", relative "docs/reports" and file "a.pdf" give Archive, docs,
	 * reports with the file in reports; a directory named "img" adds img as a fourth level and
	 * creates that folder instead.
	 */
	public CockpitHttpResponse<CockpitGenericData> uploadFile(
			CockpitListenerEvent event,
			SimpleClientBaseHttpClient<IBASEObject, Object> client,
			ApplicationContext applicationContext) {

		CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();

		String fileLocation = (String) ParamUtils.getParam(event.getParams(), "FILELOCATION", null);
		String fileName = (String) ParamUtils.getParam(event.getParams(), "FILENAME", null);
		String relativeFileLocation = (String) ParamUtils.getParam(event.getParams(), "FILELOCATIONREL", null);

		String targetBaseLocation = (String) ParamUtils.getParam(event.getParams(), "targetBaseLocation", "/");
		String defaultClassification = (String) ParamUtils.getParam(event.getParams(), "defaultClassification", "");
		String defaultNotes = (String) ParamUtils.getParam(event.getParams(), "defaultNotes", "");

		// Names starting with "~$" are skipped but reported as success, so the upload retry loop
		// does not try them again.
		if (StringUtils.startsWith(fileName, "~$")) {
			// excluded
			LOGGER.info("File excluded: " + fileName);
			commandResult.setSuccess("File excluded and not uploaded:" + fileLocation);
			return commandResult;
		}

		// resolve folder path structure:
		List<String> folders = Lists.newArrayList();
		// A null or separator-only base or relative path adds no levels, because split results are
		// appended only when they are non-null.
		String[] parts = StringUtils.split(targetBaseLocation, "/");
		if (parts != null) {
			folders.addAll(Arrays.asList(parts));
		}
		parts = StringUtils.split(relativeFileLocation, "/");
		if (parts != null) {
			folders.addAll(Arrays.asList(parts));
		}

		// find if element is file or folder
		Path file = new File(fileLocation).toPath();
		// The file-or-folder decision checks the local file system; a path that does not exist is
		// treated as a file.
		boolean isDirectory = Files.isDirectory(file);

		// if it is a folder add also last folder level to create
		if (isDirectory) {
			folders.add(fileName);
		}

		// build up hierarchical structure of parent elements
		ICONTENTFolder parent = null;
		// After the loop folder and parent both hold the deepest level; when there are no levels
		// the document gets no folder.
		ICONTENTFolder folder = null;
		for (String f : folders) {
			folder = new CONTENTFolderImpl();
			folder.setFoldername(f);
			if (StringUtils.isNotBlank(defaultClassification)) {
				CustomFieldService.setCustomField(folder, cfClassification, defaultClassification, BASECustomFieldType.STRING);
			}
			if (StringUtils.isNotBlank(defaultNotes)) {
				folder.setDescriptionMLString_de(defaultNotes);
			}
			// Each level links only to its immediate parent, so the chain is carried by the
			// deepest object that is sent.
			if (parent != null) {
				folder.addParentFolders(parent);
			}
			parent = folder;
		}

		// build up file object
		ICONTENTDocument document = new CONTENTDocumentImpl();

		// only if document not folder
		if (!isDirectory) {
			if (StringUtils.isNotBlank(defaultNotes)) {
				document.setDescriptionMLString_de(defaultNotes);
			}
			// file
			document.setDocumentFolder(parent);
			document.setFileName(fileName);
			document.setRelFileLocation(fileLocation);
			if (StringUtils.isNotBlank(defaultClassification)) {
				CustomFieldService.setCustomField(document, cfClassification, defaultClassification, BASECustomFieldType.STRING);
			}
		}

		CockpitHttpResponse<IBASEObject> upload = null;
		// A null client is only logged; upload then stays null and the failure branch below
		// reports an error.
		if (client != null) {
			if (!isDirectory) {
				upload = client.create(applicationContext, "file", document);
			} else {
				upload = client.create(applicationContext, "folder", folder);
			}
		} else {
			LOGGER.error("Client is null");
		}

		if (upload != null && upload.isSuccess()) {
			// read result and map it to a Cockpit generic object:
			CockpitGenericData data = createDataMapFromCreateResult(upload.getResultList());

			// Data is null only when the create result has no list, which is reported with a
			// different success message.
			if (data == null) {
				commandResult.setSuccess("Upload finished but without return value from dracoon:" + fileLocation);
			} else {
				commandResult.setSuccess(data, "Upload finished:" + fileLocation);
			}
		} else {
			LOGGER.error("Upload error:" + fileLocation);
			commandResult.setError("Upload error:" + fileLocation);
		}
		return commandResult;
	}

	/**
	 * Builds a person and contributor from c365_ event parameters and always sends CREATEUSER.
	 * Defaults: first name "U.", last name "User", auth method "basic", notify false, non-member
	 * viewer true, MFA false; the must-change-password and AD/OIDC config ids are sent only when
	 * non-blank.
	 */
	public CockpitHttpResponse<CockpitGenericData> runCreateOrChangeUser(
			CockpitListenerEvent event,
			SimpleClientBaseHttpClient<IBASEObject, Object> client,
			ApplicationContext applicationContext) {
		CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();
		ICRMPerson person = new CRMPersonImpl();
		IDTXContributor contributor = new DTXContributorImpl();

		String firstName = (String) ParamUtils.getParam(event.getParams(), "c365_firstName", "U.");
		person.setFirstname(firstName);
		String lastName = (String) ParamUtils.getParam(event.getParams(), "c365_lastName", "User");
		person.setLastname(lastName);
		String userName = (String) ParamUtils.getParam(event.getParams(), "c365_userName", null);
		contributor.setUserId(userName);
		String email = (String) ParamUtils.getParam(event.getParams(), "c365_email", "");
		contributor.setEmailAddress(email);

		contributor.addRelatedPersons(person);

		String phone = (String) ParamUtils.getParam(event.getParams(), "c365_phone", null);
		CustomFieldService.setCustomField(contributor, cfPhone, phone, BASECustomFieldType.STRING);

		Date expiration = DateUtils.getDateFromObject(ParamUtils.getParam(event.getParams(), "c365_expiration", null));
		CustomFieldService.setCustomField(contributor, cfExpirationDate, expiration, BASECustomFieldType.TIMESTAMP);

		String receiverLanguage = (String) ParamUtils.getParam(event.getParams(), "c365_receiverLanguage", null);
		CustomFieldService.setCustomField(contributor, cfReceiverLanguage, receiverLanguage, BASECustomFieldType.STRING);

		// Boolean.valueOf yields true only for "true" in any case, so any other text, including
		// "yes", means false.
		Boolean notifyUser = Boolean.valueOf((String) ParamUtils.getParam(event.getParams(), "c365_notifyUser", "false"));
		CustomFieldService.setCustomField(contributor, cfNotifyUser, notifyUser, BASECustomFieldType.BOOLEAN);

		String authMethod = (String) ParamUtils.getParam(event.getParams(), "c365_authMethod", "basic");
		CustomFieldService.setCustomField(contributor, cfAuthMethod, authMethod, BASECustomFieldType.STRING);

		String login = (String) ParamUtils.getParam(event.getParams(), "c365_login", null);
		CustomFieldService.setCustomField(contributor, cfLogin, login, BASECustomFieldType.STRING);

		String password = (String) ParamUtils.getParam(event.getParams(), "c365_password", null);
		CustomFieldService.setCustomField(contributor, cfPassword, password, BASECustomFieldType.STRING);

		String val = (String) ParamUtils.getParam(event.getParams(), "c365_mustChangePassword", null);
		// Set only when given, so an absent value leaves the field off the request rather than
		// sending false.
		if (StringUtils.isNotBlank(val)) {
			Boolean mustChangePassword = Boolean.valueOf(val);
			CustomFieldService.setCustomField(contributor, cfMustChangePassword, mustChangePassword, BASECustomFieldType.BOOLEAN);
		}

		val = (String) ParamUtils.getParam(event.getParams(), "c365_adConfigId", null);
		if (StringUtils.isNotBlank(val)) {
			// Integer.valueOf throws NumberFormatException for non-numeric text, which propagates
			// to the caller.
			Integer adConfigId = Integer.valueOf(val);
			CustomFieldService.setCustomField(contributor, cfAdConfigId, adConfigId, BASECustomFieldType.INTEGER);
		}

		val = (String) ParamUtils.getParam(event.getParams(), "c365_oidConfigId", null);
		if (StringUtils.isNotBlank(val)) {
			Integer oidConfigId = Integer.valueOf(val);
			CustomFieldService.setCustomField(contributor, cfOidConfigId, oidConfigId, BASECustomFieldType.INTEGER);
		}

		Boolean nonmemberViewer = Boolean.valueOf((String) ParamUtils.getParam(event.getParams(), "c365_isNonmemberViewer", "true"));
		CustomFieldService.setCustomField(contributor, cfNonmemberViewer, nonmemberViewer, BASECustomFieldType.BOOLEAN);

		Boolean mfaEnforced = Boolean.valueOf((String) ParamUtils.getParam(event.getParams(), "c365_mfaEnforced", "false"));
		CustomFieldService.setCustomField(contributor, cfMfaEnforced, mfaEnforced, BASECustomFieldType.BOOLEAN);

		CockpitHttpResponse<IBASEObject> createResponse = client.callAction(applicationContext, "CREATEUSER", contributor);
		if (createResponse.isSuccess()) {

			// Uses the single-object mapper, which fills id and name only when the result is a
			// contributor.
			CockpitGenericData data = createDataMapFromCreateResult(createResponse.getResult());
			commandResult.setSuccess(data, "Created user: " + userName);
		} else {
			LOGGER.error("Error creating user: " + userName);
			commandResult.setError("Error creating user: " + userName);
		}
		return commandResult;
	}

	/**
	 * Sends the group name as the contributor's user id and the user as the related person's item
	 * identifier; add selects GROUPADDUSER, otherwise GROUPREMOVEUSER.
	 */
	public CockpitHttpResponse<CockpitGenericData> runAddOrRemoveUserToGroup(
			SimpleClientBaseHttpClient<IBASEObject, Object> client,
			ApplicationContext applicationContext,
			String user,
			String group,
			boolean add) {

		CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();

		ICRMPerson person = new CRMPersonImpl();
		person.setItemIdentifierUser(user);

		IDTXContributor contributor = new DTXContributorImpl();
		contributor.setUserId(group);

		contributor.addRelatedPersons(person);

		CockpitHttpResponse<IBASEObject> response;
		if (add) {
			response = client.callAction(applicationContext, "GROUPADDUSER", contributor);
		} else {
			response = client.callAction(applicationContext, "GROUPREMOVEUSER", contributor);
		}

		if (response.isSuccess()) {
			LOGGER.info((add ? "Added" : "Removed") + " user " + user + " group " + group);
			commandResult.setSuccess((add ? "Added" : "Removed") + " user " + user + " to group " + group);
		} else {
			LOGGER.error("Error " + (add ? "adding" : "Removing") + " user " + user + " group " + group);
			commandResult.setError("Error " + (add ? "adding" : "Removing") + " user " + user + " group " + group);
		}
		return commandResult;

	}

	/**
	 * Validates admin settings and path, then sends the deepest room of the path, linked to its
	 * parent levels, through CREATEROOM. When not inheriting, the admin user and group, or failing
	 * both the defaultAdminGroup parameter, are resolved to ids by searching; names not found are
	 * dropped, and if neither resolves, no room is created.
	 */
	public CockpitHttpResponse<CockpitGenericData> runCreateRoom(
			CockpitListenerEvent event,
			SimpleClientBaseHttpClient<IBASEObject, Object> client,
			ApplicationContext applicationContext) {

		CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();
		// get room parameters
		String roomPath = (String) ParamUtils.getParam(event.getParams(), "c365_roomPath", null);
		String roomDescription = (String) ParamUtils.getParam(event.getParams(), "c365_roomDescription", null);
		String classification = (String) ParamUtils.getParam(event.getParams(), "c365_classification", null);
		String quota = (String) ParamUtils.getParam(event.getParams(), "c365_quota", null);
		Boolean inheritPermissions = Boolean
				.valueOf(String.valueOf(ParamUtils.getParam(event.getParams(), "c365_inheritPermissions", "false")));
		String adminUser = null;
		String adminGroup = null;
		if (!inheritPermissions) {
			// if no inheritance from parent room permissions set admin group/user:
			// either use user or group if given otherwise use default
			adminUser = (String) ParamUtils.getParam(event.getParams(), "c365_adminUser", null);
			adminGroup = (String) ParamUtils.getParam(event.getParams(), "c365_adminGroup", null);
			if (StringUtils.isBlank(adminGroup) && StringUtils.isBlank(adminUser)) {
				adminGroup = (String) ParamUtils.getParam(event.getParams(), "defaultAdminGroup", null);
				if (StringUtils.isBlank(adminGroup)) {
					LOGGER.error("No admin user configured");
					commandResult.setError("No admin user configured");
					return commandResult;
				}
			}

			// resolve ids of the given user and group
			if (StringUtils.isNotBlank(adminUser)) {
				CockpitHttpResponse<CockpitGenericData> u = searchUserOrGroup(client, applicationContext, "user",
						adminUser);
				if (u.isSuccess()) {
					// Takes the "id" of the first entry in the search result, which replaces the
					// configured name.
					adminUser = u.getResult().getDataMap().getValueByIndex(0, "id");
				} else {
					adminUser = null;
				}
			}
			if (StringUtils.isNotBlank(adminGroup)) {
				CockpitHttpResponse<CockpitGenericData> u = searchUserOrGroup(client, applicationContext, "group",
						adminGroup);
				if (u.isSuccess()) {
					adminGroup = u.getResult().getDataMap().getValueByIndex(0, "id");
				} else {
					adminGroup = null;
				}
			}
			if (StringUtils.isBlank(adminUser) && StringUtils.isBlank(adminGroup)) {
				// wrong user or group configured - skip execution
				LOGGER.error("No admin user or group sith specified name found");
				commandResult.setError("No admin user or group sith specified name found");
				return commandResult;
			}
		}

		// check if room is multi level room: e.g. Transfer/Additional Folder
		String[] rooms = StringUtils.split(roomPath, "/");

		if (StringUtils.isBlank(roomPath)) {
			LOGGER.error("No room name specified");
			commandResult.setError("No room name specified");
			return commandResult;
		} else if (rooms.length == 1 && inheritPermissions) {
			LOGGER.error("On root level no inherit permissions");
			commandResult.setError("On root level no inherit permissions");
			return commandResult;
		} else {
			// create room or room structure
			ICONTENTFolder parent = null;
			ICONTENTFolder room = null;
			// Every level gets the same description, room type, classification, quota and admin or
			// inheritance settings, so parent levels are described exactly like the target room.
			for (String r : rooms) {
				room = new CONTENTFolderImpl();
				room.setFoldername(r);
				room.setDescriptionMLString_de(roomDescription);
				CustomFieldService.setCustomField(room, cfFolderType, "room", BASECustomFieldType.STRING);
				if (!StringUtils.isBlank(classification)) {
					CustomFieldService.setCustomField(room, cfClassification, classification, BASECustomFieldType.STRING);
				}
				// A blank quota or "0" sets no quota; other text must parse as an integer or
				// Integer.parseInt throws.
				if (!StringUtils.isBlank(quota) && !quota.equals("0")) {
					CustomFieldService.setCustomField(room, cfQuota, Integer.parseInt(quota), BASECustomFieldType.INTEGER);
				}
				if (inheritPermissions) {
					CustomFieldService.setCustomField(room, cfInheritPermissions, inheritPermissions, BASECustomFieldType.BOOLEAN);
				} else {
					CustomFieldService.setCustomField(room, cfInheritPermissions, false, BASECustomFieldType.BOOLEAN);
					if (!StringUtils.isBlank(adminUser)) {
						CustomFieldService.setCustomField(room, cfAdminUser, adminUser, BASECustomFieldType.STRING);
					}
					if (!StringUtils.isBlank(adminGroup)) {
						CustomFieldService.setCustomField(room, cfAdminGroup, adminGroup, BASECustomFieldType.STRING);
					}
				}
				if (parent != null) {
					room.addParentFolders(parent);
				}
				parent = room;
			}

			CockpitHttpResponse<IBASEObject> createResponse = client.callAction(applicationContext, "CREATEROOM", room);
			if (createResponse.isSuccess()) {
				CockpitGenericData data = createDataMapFromCreateResult(createResponse.getResultList());
				LOGGER.info("Created room:" + roomPath);

				// A null result list still counts as success, with null data and a different
				// message.
				if (data == null) {
					commandResult.setSuccess(data, "Created room but without return value from dracoon: " + roomPath);
				} else {
					commandResult.setSuccess(data, "Created room: " + roomPath);
				}
			} else {
				LOGGER.error("Error creating room: " + roomPath);
				commandResult.setError("Error creating room: " + roomPath);
			}
		}
		return commandResult;
	}

	/**
	 * Maps each created object to an entry keyed by its external record id with id, name and type:
	 * folders become "room" when they carry a folderType value and "folder" otherwise, documents
	 * become "file", and other objects keep null name and type. A null list returns null, which
	 * callers report with a separate message.
	 */
	private CockpitGenericData createDataMapFromCreateResult(List<IBASEObject> res) {
		// read result and map it to a Cockpit generic object:
		CockpitGenericData data = new CockpitGenericData();
		CockpitAdapterDataMap dataMap = new CockpitAdapterDataMap();

		if (res != null) {
			for (IBASEObject resEntry : res) {
				CockpitAdapterDataEntry dataEntry = null;
				String id = resEntry.getObjexternalcontentproviderrecordid();
				String type = null;
				String name = null;

				// is folder
				if (resEntry instanceof ICONTENTFolder) {
					name = ((ICONTENTFolder) resEntry).getFoldername();
					if (CustomFieldService.getCustomFieldValue(resEntry, "folderType") == null) {
						type = "folder";
					} else {
						type = "room";
					}
				}

				// is file
				if (resEntry instanceof ICONTENTDocument) {
					name = ((ICONTENTDocument) resEntry).getFileName();
					type = "file";
				}

				dataEntry = dataMap.preparedataEntry(dataEntry, id, "id", id);
				dataEntry = dataMap.preparedataEntry(dataEntry, id, "name", name);
				dataEntry = dataMap.preparedataEntry(dataEntry, id, "type", type);
				dataMap.addDataEntry(dataEntry);
			}
			data.setDataMap(dataMap);

			return data;
		} else {
			return null;
		}
	}

	/**
	 * Maps a single result: only a contributor supplies id, user id and a user type tag, so any
	 * other object yields an entry whose fields are all null. A null input returns null, and
	 * runCreateOrChangeUser passes that on as null success data.
	 */
	private CockpitGenericData createDataMapFromCreateResult(IBASEObject resEntry) {
		// read result and map it to a Cockpit generic object:
		CockpitGenericData data = new CockpitGenericData();
		CockpitAdapterDataMap dataMap = new CockpitAdapterDataMap();

		if (resEntry != null) {
			CockpitAdapterDataEntry dataEntry = null;
			String id = null;
			String type = null;
			String name = null;

			// is user
			if (resEntry instanceof IDTXContributor) {
				id = resEntry.getObjexternalcontentproviderrecordid();
				name = ((IDTXContributor) resEntry).getUserId();
				type = "DRACOONUSER";
			}

			dataEntry = dataMap.preparedataEntry(dataEntry, id, "id", id);
			dataEntry = dataMap.preparedataEntry(dataEntry, id, "name", name);
			dataEntry = dataMap.preparedataEntry(dataEntry, id, "type", type);
			dataMap.addDataEntry(dataEntry);
			data.setDataMap(dataMap);
			return data;
		} else {
			return null;
		}
	}

	/**
	 * searchType "user" selects SEARCHUSER and "group" SEARCHGROUP; anything else returns an error
	 * without a remote call. On success the result is a one-entry map with "id" and "userId",
	 * which runCreateRoom reads at index 0; not-found is logged at info level because callers such
	 * as usermigration use it to decide whether to create.
	 */
	public CockpitHttpResponse<CockpitGenericData> searchUserOrGroup(
			SimpleClientBaseHttpClient<IBASEObject, Object> client,
			ApplicationContext applicationContext,
			String searchType,
			String name) {
		CockpitHttpResponse<CockpitGenericData> commandResult = new CockpitHttpResponse<>();

		IDTXContributor contributor = new DTXContributorImpl();
		contributor.setUserId(name);
		CockpitHttpResponse<IBASEObject> searchResponse = null;
		if (StringUtils.isNotBlank(searchType) && searchType.equals("user")) {
			searchResponse = client.callAction(applicationContext, "SEARCHUSER", contributor);
		} else if (StringUtils.isNotBlank(searchType) && searchType.equals("group")) {
			searchResponse = client.callAction(applicationContext, "SEARCHGROUP", contributor);
		} else {
			LOGGER.error("Error searching for user/group - no searchType speciefied");
			commandResult.setError("Error searching for user/group - no searchType speciefied");
			return commandResult;
		}
		if (searchResponse.isSuccess()) {
			IDTXContributor result = ((IDTXContributor) searchResponse.getResult());

			CockpitGenericData data = new CockpitGenericData();
			CockpitAdapterDataMap dataMap = new CockpitAdapterDataMap();
			CockpitAdapterDataEntry dataEntry = null;
			String id = result.getObjexternalcontentproviderrecordid();
			dataEntry = dataMap.preparedataEntry(dataEntry, id, "id", id);
			dataEntry = dataMap.preparedataEntry(dataEntry, id, "userId", result.getUserId());
			dataMap.addDataEntry(dataEntry);
			data.setDataMap(dataMap);
			commandResult.setSuccess(data, searchType.equals("user") ? "Search user" : "Search group");
		} else {
			LOGGER.info("Found no user/group");
			commandResult.setError("Found no user/group");
		}
		return commandResult;
	}

	/**
	 * Built on first use; each entry expires one hour after it was written, after which getClient
	 * sees null.
	 */
	public Cache<String, SimpleClientBaseHttpClient<IBASEObject, Object>> getClientCache() {
		if (this.clientCache == null) {
			this.clientCache = CacheBuilder.newBuilder()
					.expireAfterWrite(1, TimeUnit.HOURS)
					.build();
		}
		return this.clientCache;
	}

	/**
	 * Only reads the cache and never loads or stores a client; an absent or expired entry is
	 * logged and returned as null.
	 */
	public SimpleClientBaseHttpClient<IBASEObject, Object> getClient(String clientName) {
		SimpleClientBaseHttpClient<IBASEObject, Object> client = getClientCache().getIfPresent(clientName);

		if (client == null) {
			LOGGER.error("Dracoon was removed");
		}

		return client;
	}
}
