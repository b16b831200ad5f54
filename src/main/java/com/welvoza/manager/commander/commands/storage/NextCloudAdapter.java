/*
 * Adapts a NextCloudClientImpl to the IStorageCommands interface, so callers such as
 * StorageCommands can work with a Nextcloud server through that interface. Most methods pass their
 * arguments straight to the wrapped client and return its response unchanged. uploadFile can first
 * create the remote parent folder through createFolder before the upload.
 */
package com.welvoza.manager.commander.commands.storage;

import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.model.storage.IStorageCommands;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.utils.StringUtils;

import java.util.List;

public class NextCloudAdapter implements IStorageCommands {

    /**
     * The client that every forwarded call goes to; it is set once by the package-private
     * constructor and never replaced.
     */
    private NextCloudClientImpl nextCloudClientImpl;

    /**
     * Private, so an adapter cannot be built without a client to delegate to.
     */
    private NextCloudAdapter() {}

    /**
     * Package-private, so instances are made only inside this package, as
     * StorageCommands.getClient does before caching a new adapter.
     */
    NextCloudAdapter(NextCloudClientImpl nextCloudClientImpl){
        this.nextCloudClientImpl = nextCloudClientImpl;
    }

    @Override
    public CockpitHttpResponse<Object> createFolder(ApplicationContext applicationContext, String basePath, String newFolders, boolean parentFoldersExist) {
        // The parentFoldersExist argument is not passed on; the client is always called with
        // false.
        return nextCloudClientImpl.createFolder(applicationContext, basePath, newFolders, false);
    }

    @Override
    public CockpitHttpResponse<Object> uploadFile(ApplicationContext applicationContext, String remotePath, String filePath, boolean createNonExistingFolders) {
        if (createNonExistingFolders) {
            // The parent is everything before the last slash, e.g. remotePath /docs/reports/q1.pdf
            // gives /docs/reports, which createFolder then ensures segment by segment.
            String parent = StringUtils.substringBeforeLast(remotePath, "/");
            // The result of this folder creation is not checked, so the upload is attempted even
            // when creating the parent reported a failure.
            createFolder(applicationContext, parent, "", false);
        }
        return nextCloudClientImpl.uploadFile(applicationContext, remotePath, filePath);
    }

    @Override
    public CockpitHttpResponse<Boolean> fileExists(ApplicationContext applicationContext, String path) {
        return nextCloudClientImpl.fileExists(applicationContext, path);
    }

    @Override
    public CockpitHttpResponse<List<String>> listFolder(ApplicationContext applicationContext, String path, int depth) {
        return nextCloudClientImpl.listFolder(applicationContext, path, depth);
    }

    @Override
    public CockpitHttpResponse<Object> deleteFolder(ApplicationContext applicationContext, String path) {
        return nextCloudClientImpl.deleteFolder(applicationContext, path);
    }

    @Override
    public CockpitHttpResponse<Object> downloadFile(ApplicationContext applicationContext, String from, String to) {
        return nextCloudClientImpl.downloadFile(applicationContext, from, to);
    }

    public CockpitHttpResponse<Object> moveItem(ApplicationContext applicationContext, String sourceParent, String sourcePath, String targetParent, String targetPath, Object object) {
        throw new UnsupportedOperationException("moveItem not yet implemented");
    }

    public CockpitHttpResponse<Object> copyItem(ApplicationContext applicationContext, String sourceParent, String sourcePath, String targetParent, String localTempDir, Object object) {
        throw new UnsupportedOperationException("moveItem not yet implemented");

    }

    public CockpitHttpResponse<Object> share(ApplicationContext applicationContext, String targetParent, Boolean publicShare, String password, String expiry, Object object) {
        throw new UnsupportedOperationException("moveItem not yet implemented");
    }
}
