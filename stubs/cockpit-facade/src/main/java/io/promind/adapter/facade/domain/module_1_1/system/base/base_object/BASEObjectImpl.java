/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.system.base.base_object;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldvalue.BASECustomFieldValueImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldvalue.IBASECustomFieldValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BASEObjectImpl implements IBASEObject {

	private String cockpitId;
	private String itemIdentifier;
	private String objname;
	private String objexternalkey;
	private String objexternalcontextcode;
	private String objexternalcontentproviderrecordid;
	private String subjectMLString_de;
	private List<BASECustomFieldValueImpl> customFields;

	@Override
	public String getCockpitId() {
		return cockpitId;
	}

	@Override
	public void setCockpitId(String cockpitId) {
		this.cockpitId = cockpitId;
	}

	@Override
	public String getItemIdentifier() {
		return itemIdentifier;
	}

	@Override
	public void setItemIdentifier(String itemIdentifier) {
		this.itemIdentifier = itemIdentifier;
	}

	@Override
	public String getObjname() {
		return objname;
	}

	public void setObjname(String objname) {
		this.objname = objname;
	}

	@Override
	public String getObjexternalkey() {
		return objexternalkey;
	}

	public void setObjexternalkey(String objexternalkey) {
		this.objexternalkey = objexternalkey;
	}

	/** The custom field values of the object. */
	public List<IBASECustomFieldValue> getCustomFields() {
		return customFields == null ? null : Collections.unmodifiableList(customFields);
	}

	public void addCustomField(BASECustomFieldValueImpl value) {
		if (customFields == null) {
			customFields = new ArrayList<>();
		}
		customFields.add(value);
	}

	public String getObjexternalcontextcode() {
		return objexternalcontextcode;
	}

	public void setObjexternalcontextcode(String objexternalcontextcode) {
		this.objexternalcontextcode = objexternalcontextcode;
	}

	public String getObjexternalcontentproviderrecordid() {
		return objexternalcontentproviderrecordid;
	}

	public void setObjexternalcontentproviderrecordid(String objexternalcontentproviderrecordid) {
		this.objexternalcontentproviderrecordid = objexternalcontentproviderrecordid;
	}

	public String getSubjectMLString_de() {
		return subjectMLString_de;
	}

	@Override
	public void setSubjectMLString_de(String subjectMLString_de) {
		this.subjectMLString_de = subjectMLString_de;
	}
}
