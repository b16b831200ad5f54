/*
 * Handles the "webdav" console command family and wraps a WebDAV client for folder, upload,
 * download, move, list and delete operations. run reads the credentials profile to set up adapter
 * logging and an optional Slack webhook. For "processfolder" it builds a WebDAV context and calls
 * watchFolder, which lists a remote folder, downloads each document to a local folder and then
 * moves it to a remote target folder. Every remote helper gets its client from a per-instance map
 * keyed by connection details, so calls with the same context reuse one client. Helpers log
 * failures and return false or null rather than throwing.
 */
package com.welvoza.manager.commander.commands.storage;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.utils.CustomProperties;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.google.common.cache.Cache;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import io.promind.adapter.facade.AdapterLogger;
import io.promind.adapter.facade.domain.module_1_1.content.content_document.CONTENTDocumentImpl;
import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contentprovider.DTXContentProviderImpl;
import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contentprovider.IDTXContentProvider;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.facade.result.IMapResult;
import io.promind.communication.facade.result.MapResult;
import io.promind.communication.http.exception.ConfigException;
import io.promind.logging.ILogEntry;
import io.promind.logging.model.Operation;
import io.promind.logging.model.Severity;
import io.promind.logging.model.Status;
import io.promind.utils.DateUtils;
import io.promind.utils.FileUtils;
import io.promind.utils.JsonUtils;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebdavCommands extends ManagerCommandBase implements IManagerCommand {

	private static final Logger							LOGGER						= LoggerFactory
			.getLogger(WebdavCommands.class);

	private static final long								serialVersionUID	= 1L;
	/**
	 * Passed as the last constructor argument of every ApplicationContext built by
	 * getWebDavApplicationContext.
	 */
	private static final String							WEBDAVTYPE				= "WEBDAV";

	/**
	 * webdav clients cached per connection identifier
	 */
	private Map<String, JackrabbitWebDavImpl>		webdavClientCache	= Maps
			.newHashMap();
	private Cache<String, IBASEObject>					responseCache;

	// error and storage handling
	private String															slackErrorWebhook;
	private String															managerName;

	/**
	 * Returns null when the profile has no config. Otherwise the context's base path is the user's
	 * files root, e.g. username "u1" gives "/remote.php/dav/files/u1". The port is read as a
	 * string with default "", so a missing or non-numeric port makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public ApplicationContext getWebDavApplicationContext(ConsoleParams params,
			String credentialsGroup) {
		Map<String, String> cockpitProps = null;
		try {
			cockpitProps = PropertiesHandler.getPropertiesForProfile(params,
					credentialsGroup);
		} catch (ConfigException e1) {
			LOGGER.error("No config found for " + credentialsGroup);
			return null;
		}

		String username = (String) ParamUtils.getParam(cockpitProps,
				"username", "");
		String password = (String) ParamUtils.getParam(cockpitProps,
				"password", "");
		String protocol = (String) ParamUtils.getParam(cockpitProps,
				"protocol", "");
		String server = (String) ParamUtils.getParam(cockpitProps, "server",
				"");
		String port = (String) ParamUtils.getParam(cockpitProps, "port", "");

		ApplicationContext applicationContext = new ApplicationContext(username, password, protocol, server, Integer.parseInt(port), "/remote.php/dav/files/" + username, null, null, WEBDAVTYPE);

		return applicationContext;
	}
	
	/**
	 * Builds the cache key for getClient by joining host URI, username, password and dx context
	 * identifier with underscores, so contexts differing in any of these get separate clients. A
	 * null context yields null, which HashMap accepts as a key, so all null contexts share one
	 * client.
	 */
	public String getUniqueClientName(ApplicationContext applicationContext){
		String uniqueClientIdentifier=null;
		if(applicationContext!=null){
			String userName = applicationContext.getUsername();
			String password = applicationContext.getPassword();
			String baseUrl = applicationContext.getHostURI();
			uniqueClientIdentifier = baseUrl  + "_" + userName + "_" + password + "_" + applicationContext.getDxcontextidentifier();
		}
		return uniqueClientIdentifier;
	} 

	@Override
	public Help getHelp() {
		return null;

	}

	@Override
	public String getCommandPrefix() {
		return "webdav";
	}

	/**
	 * Looks up or creates the client for this context's key. It never returns null, because only
	 * freshly constructed clients are put into the map. The map is a plain HashMap with no locking
	 * here.
	 */
	private JackrabbitWebDavImpl getClient(ApplicationContext applicationContext) {
		String clientName = getUniqueClientName(applicationContext);
		JackrabbitWebDavImpl webDavClient;
		if (webdavClientCache.containsKey(clientName)) {
			webDavClient = webdavClientCache.get(clientName);
		} else {
			webDavClient = new JackrabbitWebDavImpl();					
			webdavClientCache.put(clientName, webDavClient);
		}
		return webDavClient;
	}

	/**
	 * Runs in this order: load profile properties, build the logging context, read custom params,
	 * start the log, then dispatch on the parsed command. A ConfigException while loading the
	 * profile returns FAILURE_CANCELLED before any adapter log is started.
	 */
	@Override
	public CockpitHttpResponse<CockpitGenericData> run(String command,
			ConsoleParams params, CockpitManagerFeature feature,
			CockpitListenerEvent event,
			List<CockpitAdapterDataEntry> incomingDataList,
			CockpitAdapterDataEntry incomingData,
			CockpitGenericDataHierarchy incomingDataParent) {
		CockpitHttpResponse<CockpitGenericData> response = new CockpitHttpResponse<>();
		String credentialsProfile = event.getCredentials();
		Map<String, String> cockpitProps = null;
		String extLogging = null;
		Map<String, String> extLoggingParams = null;
		ApplicationContext loggerAppContext;

		String cmd = getCommand(command);

		// Check if logging profile is specified
		try {
			cockpitProps = PropertiesHandler.getPropertiesForProfile(params,
					credentialsProfile);

			// External logging is enabled only when both keys are present. In the else branch
			// extLogging and extLoggingParams are still null, so the logger context is built the
			// same way but without external logging.
			if (cockpitProps.containsKey("extLogging")
					&& cockpitProps.containsKey("extLoggingParams")) {
				// set logging
				extLogging = (String) ParamUtils.getParam(cockpitProps,
						"extLogging", "");
				extLoggingParams = CustomProperties
						.getCustomPropertyMap(
								cockpitProps,
								"extLoggingParams");
				loggerAppContext = new ApplicationContext("", "", null, null, 0,
						null, "LOG", "LOG", "LOG", extLogging,
						extLoggingParams);
			} else {
				loggerAppContext = new ApplicationContext("", "", null, null, 0,
						null, "LOG", "LOG", "LOG", extLogging,
						extLoggingParams);
			}

			// Only the slackErrorWebhook key is taken from the JSON custom params. It is stored on
			// the instance, so a later run whose profile lacks it keeps the earlier value.
			if (cockpitProps.containsKey("customParams")) {

				String customParams = cockpitProps.get("customParams");

				if (customParams != null && JsonUtils.isJson(customParams)) {
					Gson gson = GsonCockpit.createDefault();
					CustomProperties customProperty = gson.fromJson(
							customParams.toString(), CustomProperties.class);

					if (customProperty.containsKey("slackErrorWebhook")) {
						this.slackErrorWebhook = customProperty.get(
								"slackErrorWebhook").toString();
					}

				}
			}

			
		} catch (ConfigException e) {
			LOGGER.error("Anon Mail Config missing", e);
			response.setResponseStatus(Status.FAILURE_CANCELLED);
			return response;
		}

		ILogEntry log = AdapterLogger.start(loggerAppContext, LOGGER, cmd);
		AdapterLogger.logEnterMethod(log, loggerAppContext, cmd);

		// Only "processfolder" is handled. Any other command falls to default and returns the
		// response untouched, so the success log below is skipped.
		switch (cmd) {
		case "processfolder": {
			// Locking on the class object serialises folder processing across every WebdavCommands
			// instance in the JVM, so two runs cannot download or move the same remote files at
			// once.
			synchronized (WebdavCommands.class) {
				String webDavFolderPath = (String) ParamUtils.getParam(
						event.getParams(), "webDavFolderPath", "");
				String localFolderPath = (String) ParamUtils.getParam(
						event.getParams(), "localFolderPath", "");
				String webDavTargetFolderPath = (String) ParamUtils.getParam(
						event.getParams(), "webDavTargetFolderPath", "");
				
				String deleteFilesStr = (String) ParamUtils.getParam(
						event.getParams(), "deleteFiles", "false");
				
				// Both flags arrive as strings defaulting to "false" and are converted with
				// StringUtils.getBooleanFrom before being passed to watchFolder.
				Boolean deleteFiles = StringUtils.getBooleanFrom(deleteFilesStr);
				
				String appendDateStr = (String) ParamUtils.getParam(
						event.getParams(), "appendDate", "false");				Boolean appendDate = StringUtils.getBooleanFrom(appendDateStr);

				// The same credentials profile as the logging setup is reread here to build the
				// WebDAV connection. If it has no config, the context is null.
				ApplicationContext webdavContext = getWebDavApplicationContext(params, event.getCredentials());
				if (watchFolder(webdavContext, webDavFolderPath, localFolderPath, webDavTargetFolderPath, appendDate, deleteFiles)) {
					response.setSuccess("Success watching webdav folder");
				} else {
					AdapterLogger.log(log, loggerAppContext, Severity.ERROR,
							Operation.GENERIC, Status.FAILURE_CANCELLED,
							"Generic error webdav watch folder");
					response.setError("Generic error webdav watch folder");
				}
			}
			break;
		}
		default:
			break;
		}

		if (response.isSuccess())
			AdapterLogger.log(log, loggerAppContext, Severity.INFO,
					Operation.GENERIC, Status.SUCCESS, "Success");
		return response;
	}

	
	
	/**
	 * Convenience overload that assumes parent folders may not exist yet.
	 */
	public boolean createFolders(
			ApplicationContext applicationContext, String basePath,
			String newFolders) {
		return createFolders(applicationContext, basePath, newFolders, false);
	}
	
	/**
	 * Proceeds when either basePath or newFolders is non-blank. Status 201 Created and 405 Method
	 * Not Allowed both return true, so a folder that already exists counts as success on servers
	 * that answer 405 for it. Every other status, including other 2xx codes, returns false.
	 */
	public boolean createFolders(
			ApplicationContext applicationContext, String basePath,
			String newFolders, boolean parentFoldersExist) {
		CockpitHttpResponse<Object> response = new CockpitHttpResponse<>();
		JackrabbitWebDavImpl client = getClient(applicationContext);

		if (client != null) {
			if (StringUtils.isNotBlank(basePath)
					|| StringUtils.isNotBlank(newFolders)) {

				try {
					response = client.createFolder(applicationContext,
							basePath, newFolders, null, parentFoldersExist);

					if (response.getStatusCode() == HttpStatus.SC_METHOD_NOT_ALLOWED
							|| response.getStatusCode() == HttpStatus.SC_CREATED) {
						return true;
					} else {
						LOGGER.error(
								"Error creating WebDAV folder {} {} - Status: {}",
								basePath, newFolders, response.getStatusCode());
						return false;
					}

				} catch (Exception e) {
					LOGGER.error(
							"Error creating WebDAV folder {} {} - {}",
							basePath, newFolders, e);
					return false;
				}
			} else {
				LOGGER.error("basePath or newFolders Param empty");
			}
		} else {
			LOGGER.error("Error getting Webdav Client");
		}
		return false;
	}


	/**
	 * Convenience overload that does not create missing folders.
	 */
	public boolean uploadFile(
			ApplicationContext applicationContext, String webDavPath,
			String localItemPath) {
		return uploadFile(applicationContext, webDavPath, localItemPath, false);
	}
	
	/**
	 * Splits webDavPath at its last '/', e.g. "/in/a.pdf" becomes parent "/in" and file name
	 * "a.pdf". Only a successful response returns true.
	 */
	public boolean uploadFile(
			ApplicationContext applicationContext, String webDavPath,
			String localItemPath, boolean createNonExistingFolders) {
		CockpitHttpResponse<Object> response = new CockpitHttpResponse<>();
		JackrabbitWebDavImpl client = getClient(applicationContext);

		if (client != null) {
			if (StringUtils.isNotBlank(webDavPath)
					&& StringUtils.isNotBlank(localItemPath)) {

				try {
					String parent = StringUtils.substringBeforeLast(webDavPath,
							"/");
					String fileName = StringUtils.substringAfterLast(webDavPath,
							"/");
					
					// Parent folders are created before the upload, so the upload is never
					// attempted when folder creation fails.
					if (createNonExistingFolders) {
						if (!createFolders(applicationContext, parent, "") ) {
							LOGGER.error("Error creating folders");
							return false;
						}
					}
					
					// The content type sent with the upload is derived from the target file name,
					// not from the local file.
					response = client.uploadFile(applicationContext, parent,
							"", fileName, localItemPath,
							FileUtils.getContentType(fileName).toString(), null);

					if (response.isSuccess()) {
						return true;
					} else {
						LOGGER.error("Error uploading file {} to WebDAV",
								localItemPath);
						return false;
					}

				} catch (Exception e) {
					LOGGER.error(
							"Error uploading file {}\u00a0to WebDAV - {}",
							localItemPath, e);
					return false;
				}
			} else {
				LOGGER.error("webDavPath or localItemPath Param empty");
			}
		} else {
			LOGGER.error("Error getting Webdav Client");
		}
		return false;
	}
	
	/**
	 * Convenience overload with deleteSrcFile set to false.
	 */
	public boolean watchFolder(
			ApplicationContext applicationContext, String webDavFolderPath,
			String localFolderPath, String webDavTargetFolderPath,
			boolean appendDate) {
		return watchFolder(applicationContext, webDavFolderPath,
				localFolderPath, webDavTargetFolderPath, appendDate, false);
	}

	/**
	 * Processes the listed documents one at a time and returns false at the first failed download,
	 * missing local file or failed move. Documents handled before the failure stay moved, and the
	 * rest are left for a later run.
	 */
	public boolean watchFolder(
			ApplicationContext applicationContext, String webDavFolderPath,
			String localFolderPath, String webDavTargetFolderPath,
			boolean appendDate, boolean deleteSrcFile) {

		try {
			List<IBASEObject> results = listFolder(applicationContext,
					webDavFolderPath, 2);

			// A null result means the listing failed. An empty folder still returns true.
			if (results == null) {
				LOGGER.info("* Not processing directory - could not read directory: {}", webDavFolderPath);
				return false;
			}

			// iterate over folder and download files

			String dateSuffix = DateUtils.getNowFormattedISO();
			// The timestamp is computed once per call, so every file in one run gets the same
			// suffix. Colons are replaced with dashes so the suffix can sit inside file names.
			dateSuffix = StringUtils.replace(dateSuffix, ":", "-");

			for (IBASEObject webdavResult : results) {

				// Only document entries are downloaded; other entry types, such as folders from
				// the listing, are only logged.
				if (webdavResult instanceof CONTENTDocumentImpl) {
					// Names containing path separators, or equal to "." or "..", are skipped so
					// the built local and remote paths cannot leave the given folders.
					if (!isPlainFileName(webdavResult.getItemIdentifier())) {
						LOGGER.error("* Not processing item with invalid file name: {}",
								webdavResult.getItemIdentifier());
						continue;
					}
					LOGGER.info("* Processing: {}",
							webdavResult.getObjexternalcontentproviderrecordid());
					// Paths are plain concatenations, so every folder argument must end with "/".
					// For example, "/in/" plus "a.pdf" gives "/in/a.pdf".
					String webdavFilePath = webDavFolderPath
							+ webdavResult.getItemIdentifier();
					String localFilePath;
					String webdavTargetPath;
					if (appendDate) {
						String fileNameWithDate;
						// With suffix S, "report.v2.pdf" becomes "report.v2_S.pdf", because the
						// base name and extension split at the last dot. "README" becomes
						// "README_S". The same dated name is used both locally and at the remote
						// target.
						if (StringUtils.contains(
								webdavResult.getItemIdentifier(), ".")) {
							fileNameWithDate = FilenameUtils
									.getBaseName(webdavResult
											.getItemIdentifier())
									+ "_"
									+ dateSuffix
									+ "."
									+ FilenameUtils
											.getExtension(webdavResult
													.getItemIdentifier());
						} else {
							fileNameWithDate = webdavResult.getItemIdentifier() + "_"
									+ dateSuffix;
						}

						localFilePath = localFolderPath + fileNameWithDate;
						webdavTargetPath = webDavTargetFolderPath
								+ fileNameWithDate;
					} else {
						localFilePath = localFolderPath
								+ webdavResult.getItemIdentifier();
						webdavTargetPath = webDavTargetFolderPath
								+ webdavResult.getItemIdentifier();
					}

					// Download comes first, then a local existence check, then the remote move. A
					// file leaves the source folder only after a local copy is confirmed, so a
					// failure keeps it in place for retry.
					if (!downloadFile(applicationContext, webdavFilePath,
							localFilePath)) {
						LOGGER.error("Not able to download file: {} - {}",
								localFilePath, webdavFilePath);
						return false;
					}

					// test if local file exists before we move
					File file = new File(localFilePath);
					if (!file.exists()) {
						LOGGER.error(
								"Not able to open file - should not happen: {} - {}",
								localFilePath, webdavFilePath);
						return false;
					}

					if (!moveItem(applicationContext, webdavFilePath,
							webdavTargetPath)) {
						LOGGER.error("Not able to move file: {} - {}",
								webdavFilePath, webdavTargetPath);
						return false;
					}

					LOGGER.info("* Succes processing: {}",
							webdavResult.getObjexternalcontentproviderrecordid());
				} else {
					LOGGER.info("* Currently ignoring non documents: {}",
							webdavResult.getObjexternalcontentproviderrecordid());
				}
			}

		} catch (Exception e) {
			LOGGER.error("watchFolder exception: {}", e);
			return false;
		}

		return true;
	}

	/**
	 * FilenameUtils.getName drops everything up to the last '/' or '\', so equality holds only for
	 * names with no separator. For example, "x/y.pdf" gives "y.pdf" and is rejected.
	 */
	private static boolean isPlainFileName(String name) {
		return StringUtils.isNotBlank(name)
				&& name.equals(FilenameUtils.getName(name))
				&& !".".equals(name) && !"..".equals(name);
	}


	/**
	 * Splits targetFilePath into a directory with trailing slash and a file name. For example,
	 * "/tmp/in/a.pdf" gives "/tmp/in/" and "a.pdf", and these are passed to the client with the
	 * remote path unchanged.
	 */
	public boolean downloadFile(
			ApplicationContext applicationContext, String webDavFilePath,
			String targetFilePath) {
		CockpitHttpResponse<Object> response = new CockpitHttpResponse<>();
		JackrabbitWebDavImpl client = getClient(applicationContext);

		if (client != null) {
			if (StringUtils.isNotBlank(webDavFilePath)
					&& StringUtils.isNotBlank(targetFilePath)) {

				try {
					String parent = StringUtils.substringBeforeLast(
							targetFilePath, "/")
							+ "/";
					String fileName = StringUtils.substringAfterLast(
							targetFilePath, "/");

					response = client.downloadFile(applicationContext,
							webDavFilePath, parent, fileName, null);

					if (response.isSuccess()) {
						return true;
					} else {
						LOGGER.error("Error downloading file {}\u00a0from WebDAV}",
								webDavFilePath);
						return false;
					}

				} catch (Exception e) {
					LOGGER.error(
							"Error downloading file {}\u00a0from WebDAV - {}",
							webDavFilePath, e);
					return false;
				}
			} else {
				LOGGER.error("webDavFilePath or targetFilePath Param empty");
			}
		} else {
			LOGGER.error("Error getting Webdav Client");
		}
		return false;
	}

	
	/**
	 * Both paths are split at the last '/' into parent and name, e.g. "/in/a.pdf" gives "/in" and
	 * "a.pdf", and the client moves between these pairs.
	 */
	public boolean moveItem(
			ApplicationContext applicationContext, String sourcePath,
			String targetPath) {
		CockpitHttpResponse<Object> response = new CockpitHttpResponse<>();
		JackrabbitWebDavImpl client = getClient(applicationContext);

		if (client != null) {
			if (StringUtils.isNotBlank(sourcePath)
					&& StringUtils.isNotBlank(targetPath)) {

				try {
					String sourceParent = StringUtils.substringBeforeLast(
							sourcePath, "/");
					String targetParent = StringUtils.substringBeforeLast(
							targetPath, "/");

					// From here on, sourcePath and targetPath hold only the last segments, so the
					// error logs below show names without parent folders.
					sourcePath = StringUtils.substringAfterLast(sourcePath, "/");
					targetPath = StringUtils.substringAfterLast(targetPath, "/");

					response = client.moveItem(applicationContext, sourceParent,
							sourcePath, targetParent, targetPath, null);

					if (response.isSuccess()) {
						return true;
					} else {
						LOGGER.error(
								"Error moving file/folder {} to {}",
								sourcePath, targetPath);
						return false;
					}

				} catch (Exception e) {
					LOGGER.error(
							"Error moving file/folder {} to {} - {}",
							sourcePath, targetPath, e);
					return false;
				}
			} else {
				LOGGER.error("sourcePath or targetPath Param empty");
			}
		} else {
			LOGGER.error("Error getting Webdav Client");
		}
		return false;
	}


	/**
	 * Returns the client's result list on success. It returns null on a blank folder name, a
	 * failed response or an exception, which watchFolder treats as an unreadable folder. The depth
	 * value is passed through unchanged.
	 */
	public List<IBASEObject> listFolder(
			ApplicationContext applicationContext, String folderName, int depth) {
		CockpitHttpResponse<List<IBASEObject>> response = new CockpitHttpResponse<>();
		JackrabbitWebDavImpl client = getClient(applicationContext);

		if (client != null) {
			if (StringUtils.isNotBlank(folderName)) {

				try {

					response = client.listFolder(applicationContext, folderName,
							depth, null);

					if (response.isSuccess()) {
						return response.getResult();
					} else {
						LOGGER.error("Error reading folder {} from WebDAV",
								folderName);
						return null;
					}

				} catch (Exception e) {
					LOGGER.error("Error reading folder {} from WebDAV - {}",
							folderName, e);
					return null;
				}
			} else {
				LOGGER.error("folderName is empty ");
			}
		} else {
			LOGGER.error("Error getting Webdav Client");
		}
		return null;
	}

	

	/**
	 * Always returns SUCCESS with a fixed description. The login check and listing below only
	 * affect logging and the local mapResult.
	 */
	public CockpitHttpResponse<IDTXContentProvider> getAbout(ApplicationContext applicationContext) {
		IDTXContentProvider about = new DTXContentProviderImpl();
		about.setDxappinfoversion("0.1");
		about.setSubjectMLString_de("WebDAV Client");

		// check for logged in
		if (getClient(applicationContext).getClient(applicationContext) != null) {
			try {

				IMapResult<Object> mapResult = new MapResult<Object>();

				CockpitHttpResponse<List<IBASEObject>> response = getClient(applicationContext).listFolder(applicationContext,
						"/", 0, mapResult);

				// Any 2xx status marks the local mapResult true; other statuses leave it unset.
				if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
					mapResult.setResult(true);

				}

			} catch (Exception e) {
				LOGGER.error("Error getting about {}", e);
			}
		}

		return new CockpitHttpResponse<IDTXContentProvider>(Status.SUCCESS, about);
	}

	/**
	 * Deletes itemId relative to the root folder "/". On a blank id or an exception, it returns
	 * the response made by the default constructor.
	 */
	public CockpitHttpResponse<Boolean> delete(ApplicationContext applicationContext, String itemId) {
		CockpitHttpResponse<Boolean> response = new CockpitHttpResponse<Boolean>();

		JackrabbitWebDavImpl client = getClient(applicationContext);

		if (client != null) {
			if (StringUtils.isNotBlank(itemId)) {
				IMapResult<Object> mapResult = new MapResult<Object>();

				try {

					CockpitHttpResponse<Object> deleteItem = getClient(applicationContext).deleteItem(applicationContext, "/", itemId, mapResult);
					// The client's response is wrapped into a Boolean-typed response via the
					// copying constructor.
					response = new CockpitHttpResponse<Boolean>(deleteItem);

				} catch (Exception e) {
					LOGGER.error("Error deleting {}", e);
				}
			}
		}

		return response;
	}
}
