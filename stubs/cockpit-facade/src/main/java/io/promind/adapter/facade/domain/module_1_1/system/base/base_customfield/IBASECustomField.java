/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldtype.BASECustomFieldType;

public interface IBASECustomField {

	String getItemIdentifier();

	void setItemIdentifier(String itemIdentifier);

	BASECustomFieldType getFieldType();

	void setFieldType(BASECustomFieldType fieldType);
}
