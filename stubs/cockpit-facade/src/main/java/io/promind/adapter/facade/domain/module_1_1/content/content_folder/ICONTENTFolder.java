/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.content.content_folder;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

public interface ICONTENTFolder extends IBASEObject {

	String getFoldername();

	void setFoldername(String foldername);

	void setDescriptionMLString_de(String description);

	void addParentFolders(ICONTENTFolder parent);

	void setAbsolutelocation(String absolutelocation);
}
