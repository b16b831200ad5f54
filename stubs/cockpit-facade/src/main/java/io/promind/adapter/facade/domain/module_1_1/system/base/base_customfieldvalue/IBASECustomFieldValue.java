/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldvalue;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield.IBASECustomField;

public interface IBASECustomFieldValue {

	IBASECustomField getCustomField();

	String getTextValue();

	void setTextValue(String textValue);
}
