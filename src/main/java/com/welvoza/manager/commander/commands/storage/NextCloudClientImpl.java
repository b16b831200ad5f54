/*
 * Wraps a NextcloudConnector and turns its folder and file operations into CockpitHttpResponse
 * results carrying a Status. Each operation first checks that a connector is present and, for
 * most, that the path argument is non-empty; otherwise it returns FAILURE_CANCELLED without
 * contacting the server. createFolder and downloadFile catch exceptions and map them to
 * FAILURE_CANCELLED, while the connector calls in uploadFile, fileExists, listFolder and
 * deleteFolder are not wrapped, so their exceptions reach the caller. The ApplicationContext
 * parameters are never read; connection details come only from the constructor's connector.
 */
package com.welvoza.manager.commander.commands.storage;

import com.beust.jcommander.internal.Lists;

import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.utils.StorageUtils;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.logging.model.Status;
import io.promind.utils.FileUtils;
import io.promind.utils.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.aarboard.nextcloud.api.NextcloudConnector;

public class NextCloudClientImpl {

    /**
     * Fixed at construction; a null connector makes every method return FAILURE_CANCELLED.
     */
    private NextcloudConnector nc;

    public NextCloudClientImpl(NextcloudConnector nextcloudConnector){
        this.nc = nextcloudConnector;
    }

    public CockpitHttpResponse<Object> createFolder(ApplicationContext applicationContext, String basePath, String newFolders, boolean parentFoldersExist) {
        if(nc != null){
            try{
                // Grows the path one segment at a time, so for segments a, b, c it checks /a, then
                // /a/b, then /a/b/c and creates only the missing ones, leaving existing folders
                // untouched so repeated calls succeed.
                StringBuilder folderPathBuilder = new StringBuilder();
                for (String folderPart : StorageUtils.convertPathToList(basePath, newFolders)){
                    folderPathBuilder.append("/" + folderPart);
                    if (!nc.folderExists(folderPathBuilder.toString())){
                        nc.createFolder(folderPathBuilder.toString());
                    }
                }
                return new CockpitHttpResponse(Status.SUCCESS);
            }catch (Exception e){
                return new CockpitHttpResponse(Status.FAILURE_CANCELLED);
            }
        }else {
            return new CockpitHttpResponse(Status.FAILURE_CANCELLED);
        }
    }

    public CockpitHttpResponse<Object> uploadFile(ApplicationContext applicationContext, String remotePath, String filePath){
        // Only the local file path is checked here; an empty remotePath goes to the connector as
        // is.
        if(nc != null && StringUtils.isNotEmpty(filePath)){
            File srcFile = new File(filePath);
            nc.uploadFile(srcFile, remotePath);
            return new CockpitHttpResponse(Status.SUCCESS);
        }
        return new CockpitHttpResponse(Status.FAILURE_CANCELLED);
    }

    public CockpitHttpResponse<Boolean> fileExists(ApplicationContext applicationContext, String path){
        if(nc != null && !StringUtils.isEmpty(path)){
            // The Boolean payload is the connector's answer; on the failure branch it is FALSE
            // rather than null, so callers can read it without a null check.
            return new CockpitHttpResponse(Status.SUCCESS, nc.fileExists(path));
        }else {
            return new CockpitHttpResponse(Status.FAILURE_CANCELLED, Boolean.FALSE);
        }
    }

    /**
     * Package-private; NextCloudAdapter reaches it from the same package. On failure an empty list
     * is returned instead of null.
     */
    CockpitHttpResponse<List<String>> listFolder(ApplicationContext applicationContext, String path, int depth){
        if(nc !=null && !StringUtils.isEmpty(path)){
            return new CockpitHttpResponse(Status.SUCCESS, nc.listFolderContent(path, depth));
        }
        return new CockpitHttpResponse(Status.FAILURE_CANCELLED, Lists.newArrayList());
    }


    public CockpitHttpResponse<Object> deleteFolder(ApplicationContext applicationContext, String path){
        if(nc != null && !StringUtils.isEmpty(path)){
            nc.deleteFolder(path);
            return new CockpitHttpResponse(Status.SUCCESS);
        }else{
            return new CockpitHttpResponse(Status.FAILURE_CANCELLED);
        }
    }

    public CockpitHttpResponse<Object> downloadFile(ApplicationContext applicationContext, String remotePath, String targetFilePath){

        if(nc != null && !StringUtils.isEmpty(remotePath)){
            try{
                // Splits the target into folder and file name, e.g. /tmp/out/a.txt gives /tmp/out/
                // and a.txt, so the folder can be created before the file is written.
                String outputFileFolder = StringUtils.substringBeforeLast(targetFilePath, "/") + "/";
                String outputFileName = StringUtils.substringAfterLast(targetFilePath, "/");
                FileUtils.createDirectories(outputFileFolder);
                String targetFileLocation = outputFileFolder + outputFileName;
                File responseFile = new File(targetFileLocation);
                // try-with-resources closes the remote stream even when copying to the local file
                // fails.
                try (InputStream remoteFile = nc.downloadFile(remotePath)) {
                    FileUtils.copyInputStreamToFile(remoteFile, responseFile);
                }
            }catch (Exception e){
                e.printStackTrace();
                return new CockpitHttpResponse(Status.FAILURE_CANCELLED);
            }
            return new CockpitHttpResponse(Status.SUCCESS);
        }else{
            return new CockpitHttpResponse(Status.FAILURE_CANCELLED);
        }
    }

    public CockpitHttpResponse<Object> moveItem(ApplicationContext applicationContext, String sourceParent, String sourcePath, String targetParent, String targetPath, Object object) {
        if(nc != null && !StringUtils.isEmpty(sourceParent)){
            return new CockpitHttpResponse(Status.SUCCESS);
        }else{
            return new CockpitHttpResponse(Status.FAILURE_CANCELLED);
        }
    }
}
