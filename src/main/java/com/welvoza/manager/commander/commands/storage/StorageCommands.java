/*
 * Exposes storage operations such as folder creation and deletion, upload, existence check,
 * listing and download, each resolving a storage client for the given ApplicationContext and
 * delegating to it. Clients are NextCloudAdapter instances over a NextcloudConnector, built on
 * first use and kept in a per-instance map keyed by server URI, credentials and context
 * identifier, so later calls with the same settings reuse one connector.
 * getWebDavApplicationContext turns a named profile's connection properties into the
 * ApplicationContext these methods take.
 */
package com.welvoza.manager.commander.commands.storage;

import com.welvoza.manager.commander.ConsoleParams;
import com.welvoza.manager.commander.commands.IManagerCommand;
import com.welvoza.manager.commander.commands.base.ManagerCommandBase;
import com.welvoza.manager.commander.utils.PropertiesHandler;
import com.google.common.collect.Maps;

import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.model.help.Help;
import io.promind.adapter.facade.model.manager.CockpitListenerEvent;
import io.promind.adapter.facade.model.manager.CockpitManagerFeature;
import io.promind.adapter.facade.model.storage.IStorageCommands;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericData;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.communication.http.exception.ConfigException;
import io.promind.utils.ParamUtils;
import io.promind.utils.StringUtils;

import java.util.List;
import java.util.Map;

import org.aarboard.nextcloud.api.NextcloudConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageCommands extends ManagerCommandBase implements IManagerCommand {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(StorageCommands.class);

    /**
     * Clients keyed by getUniqueClientName; entries are never removed, so each distinct server and
     * credential combination keeps its client for the life of this object.
     */
    private Map<String, IStorageCommands> webdavClientCache = Maps.newHashMap();

    public CockpitHttpResponse<Object> createFolders(ApplicationContext applicationContext, String basePath, String newFolders) {

        // Passes false for parentFoldersExist; the Nextcloud client checks each path segment
        // itself either way.
        return getClient(applicationContext).createFolder(applicationContext, basePath, newFolders, false);
    }

    public CockpitHttpResponse<Object> deleteFolder(ApplicationContext applicationContext, String path) {
        return getClient(applicationContext).deleteFolder(applicationContext, path);
    }

    public CockpitHttpResponse<Object> uploadFile(ApplicationContext applicationContext, String basePath, String filePath, boolean createNonExistingFolders) {
        return getClient(applicationContext).uploadFile(applicationContext, basePath, filePath, createNonExistingFolders);
    }

    public CockpitHttpResponse<Object> uploadFile(ApplicationContext applicationContext, String basePath, String filePath) {
        // Passes false, so no parent folders are created before the upload.
        return getClient(applicationContext).uploadFile(applicationContext, basePath, filePath, false);
    }

    public CockpitHttpResponse<Boolean> fileExists(ApplicationContext applicationContext, String filePath) {
        return getClient(applicationContext).fileExists(applicationContext, filePath);
    }

    public CockpitHttpResponse<List<String>> listFolder(ApplicationContext applicationContext, String path, int depth) {
        return getClient(applicationContext).listFolder(applicationContext, path, depth);
    }

    public void moveItem(ApplicationContext applicationContext, String source, String destination) {
        throw new UnsupportedOperationException("moveItem not yet implemented");
    }

    public CockpitHttpResponse<Object> downloadFile(ApplicationContext applicationContext, String from, String to) {
        return getClient(applicationContext).downloadFile(applicationContext, from, to);
    }

    public ApplicationContext getWebDavApplicationContext(ConsoleParams params, String credentialsGroup) {
        Map<String, String> cockpitProps;
        try {
            // Reads the key/value settings of the credentialsGroup profile; a missing profile is
            // logged and yields null rather than an exception, so callers must check the result
            // for null.
            cockpitProps = PropertiesHandler.getPropertiesForProfile(params, credentialsGroup);
        } catch (ConfigException e) {
            LOGGER.error("No config found for " + credentialsGroup);
            return null;
        }

        // Each missing key defaults to an empty string.
        String username = (String) ParamUtils.getParam(cockpitProps, "username", "");
        String password = (String) ParamUtils.getParam(cockpitProps, "password", "");
        String protocol = (String) ParamUtils.getParam(cockpitProps, "protocol", "");
        String server = (String) ParamUtils.getParam(cockpitProps, "server", "");
        String port = (String) ParamUtils.getParam(cockpitProps, "port", "");

        // The port must be a numeric string; an absent or non-numeric port makes Integer.parseInt
        // throw NumberFormatException, which is not caught here.
        return new ApplicationContext(username, password, protocol, server, Integer.parseInt(port), null, null, null, "WEBDAV");
    }

    private IStorageCommands getClient(ApplicationContext applicationContext) {
        // applicationContext must not be null: a null context gives a null key, which is not in
        // the cache, and building the connector then dereferences the context.
        String clientName = getUniqueClientName(applicationContext);
        IStorageCommands webDavClient;
        if (webdavClientCache.containsKey(clientName)) {
            webDavClient = webdavClientCache.get(clientName);
        } else {
            // HTTPS is chosen by the profile's protocol, and always on port 443.
            NextcloudConnector connector = new NextcloudConnector(applicationContext.getHost(), (StringUtils.equalsIgnoreCase(applicationContext.getProtocol(), "https") || applicationContext.getPort() == 443), applicationContext.getPort(), applicationContext.getUsername(), applicationContext.getPassword());
            // The connector is wrapped twice: NextCloudClientImpl maps its calls to responses and
            // NextCloudAdapter presents them as IStorageCommands.
            webDavClient = new NextCloudAdapter(new NextCloudClientImpl(connector));
            // Stored after creation, so later calls with the same key skip connector construction
            // entirely.
            webdavClientCache.put(clientName, webDavClient);
        }

        return webDavClient;
    }

    private String getUniqueClientName(ApplicationContext applicationContext) {
        String uniqueClientIdentifier = null;
        if (applicationContext != null) {
            String userName = applicationContext.getUsername();
            String password = applicationContext.getPassword();
            String baseUrl = applicationContext.getHostURI();
            // The password is part of the key, so changed credentials for the same server yield a
            // separate cached client, and two users on one host get two connectors.
            uniqueClientIdentifier = baseUrl + "_" + userName + "_" + password + "_" + applicationContext.getDxcontextidentifier();
        }
        // Null when no context is given.
        return uniqueClientIdentifier;
    }

    @Override
    public String getCommandPrefix() {
        return null;
    }

    @Override
    public Help getHelp() {
        return null;
    }

    @Override
    public CockpitHttpResponse<CockpitGenericData> run(String command, ConsoleParams params, CockpitManagerFeature feature, CockpitListenerEvent event, List<CockpitAdapterDataEntry> incomingDataList, CockpitAdapterDataEntry incomingData, CockpitGenericDataHierarchy incomingDataParent) {
        return null;
    }
}
