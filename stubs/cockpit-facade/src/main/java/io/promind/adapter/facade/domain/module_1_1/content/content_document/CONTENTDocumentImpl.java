/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.content.content_document;

import io.promind.adapter.facade.domain.module_1_1.content.content_folder.ICONTENTFolder;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;
import io.promind.adapter.facade.model.ObjectRef;

import java.util.ArrayList;
import java.util.List;

/** A document; as a mail attachment it names a local file. */
public class CONTENTDocumentImpl extends BASEObjectImpl implements ICONTENTDocument {

	private String relFileLocation;
	private String fileName;
	private String descriptionMLString_de;
	private List<ObjectRef> attachments;
	private ICONTENTFolder documentFolder;

	public CONTENTDocumentImpl() {
	}

	public CONTENTDocumentImpl(String contextKey, String contextRecordId, String description) {
		setObjexternalcontextcode(contextKey);
		setObjexternalcontentproviderrecordid(contextRecordId);
		this.descriptionMLString_de = description;
	}

	@Override
	public String getRelFileLocation() {
		return relFileLocation;
	}

	@Override
	public void setRelFileLocation(String relFileLocation) {
		this.relFileLocation = relFileLocation;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void setDescriptionMLString_de(String descriptionMLString_de) {
		this.descriptionMLString_de = descriptionMLString_de;
	}

	@Override
	public void setDocumentFolder(ICONTENTFolder documentFolder) {
		this.documentFolder = documentFolder;
	}

	public void addAttachmentsByRef(ObjectRef ref) {
		if (attachments == null) {
			attachments = new ArrayList<>();
		}
		attachments.add(ref);
	}
}
