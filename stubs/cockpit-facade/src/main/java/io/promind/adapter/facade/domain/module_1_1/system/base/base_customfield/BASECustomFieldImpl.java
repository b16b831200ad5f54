/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldtype.BASECustomFieldType;

public class BASECustomFieldImpl implements IBASECustomField {

	private String itemIdentifier;
	private BASECustomFieldType fieldType;

	@Override
	public String getItemIdentifier() {
		return itemIdentifier;
	}

	@Override
	public void setItemIdentifier(String itemIdentifier) {
		this.itemIdentifier = itemIdentifier;
	}

	@Override
	public BASECustomFieldType getFieldType() {
		return fieldType;
	}

	@Override
	public void setFieldType(BASECustomFieldType fieldType) {
		this.fieldType = fieldType;
	}
}
