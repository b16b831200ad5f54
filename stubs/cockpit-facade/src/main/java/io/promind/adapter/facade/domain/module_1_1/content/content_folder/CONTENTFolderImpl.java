/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.content.content_folder;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

import java.util.ArrayList;
import java.util.List;

/** A folder (or room) of a storage: its name, location and parent folders. */
public class CONTENTFolderImpl extends BASEObjectImpl implements ICONTENTFolder {

	private String foldername;
	private String descriptionMLString_de;
	private String absolutelocation;
	private List<ICONTENTFolder> parentFolders;

	@Override
	public String getFoldername() {
		return foldername;
	}

	@Override
	public void setFoldername(String foldername) {
		this.foldername = foldername;
	}

	@Override
	public void setDescriptionMLString_de(String description) {
		this.descriptionMLString_de = description;
	}

	@Override
	public void addParentFolders(ICONTENTFolder parent) {
		if (parentFolders == null) {
			parentFolders = new ArrayList<>();
		}
		parentFolders.add(parent);
	}

	@Override
	public void setAbsolutelocation(String absolutelocation) {
		this.absolutelocation = absolutelocation;
	}
}
