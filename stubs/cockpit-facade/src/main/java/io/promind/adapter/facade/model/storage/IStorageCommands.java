/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.storage;

import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.communication.facade.CockpitHttpResponse;

import java.util.List;

/** The operations of a file storage. */
public interface IStorageCommands {

	CockpitHttpResponse<Object> createFolder(ApplicationContext context, String basePath, String newFolders, boolean createParents);

	CockpitHttpResponse<Object> uploadFile(ApplicationContext context, String remotePath, String filePath, boolean createNonExistingFolders);

	CockpitHttpResponse<Boolean> fileExists(ApplicationContext context, String path);

	CockpitHttpResponse<List<String>> listFolder(ApplicationContext context, String path, int depth);

	CockpitHttpResponse<Object> deleteFolder(ApplicationContext context, String path);

	CockpitHttpResponse<Object> downloadFile(ApplicationContext context, String from, String to);
}
