/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldvalue;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield.BASECustomFieldImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield.IBASECustomField;

public class BASECustomFieldValueImpl implements IBASECustomFieldValue {

	private BASECustomFieldImpl customField;
	private String textValue;

	public BASECustomFieldValueImpl() {
	}

	public BASECustomFieldValueImpl(BASECustomFieldImpl customField) {
		this.customField = customField;
	}

	@Override
	public IBASECustomField getCustomField() {
		return customField;
	}

	@Override
	public String getTextValue() {
		return textValue;
	}

	@Override
	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}
}
