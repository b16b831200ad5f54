/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.content.content_document;

import io.promind.adapter.facade.domain.module_1_1.content.content_folder.ICONTENTFolder;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

public interface ICONTENTDocument extends IBASEObject {

	String getRelFileLocation();

	String getFileName();

	void setFileName(String fileName);

	void setRelFileLocation(String relFileLocation);

	void setDescriptionMLString_de(String description);

	void setDocumentFolder(ICONTENTFolder folder);
}
