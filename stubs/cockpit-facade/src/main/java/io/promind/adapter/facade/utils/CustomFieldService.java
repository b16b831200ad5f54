/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.utils;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield.BASECustomFieldImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield.IBASECustomField;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldtype.BASECustomFieldType;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldvalue.BASECustomFieldValueImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldvalue.IBASECustomFieldValue;
import io.promind.adapter.facade.domain.module_1_1.task.task_task.TASKTaskImpl;

/** Reads and sets the custom field values of a task; values are kept as text. */
public class CustomFieldService {

	public static Object getCustomFieldValue(TASKTaskImpl task, IBASECustomFieldValue value) {
		return value == null ? null : value.getTextValue();
	}

	public static void setCustomField(TASKTaskImpl task, IBASECustomField field, Object value) {
		BASECustomFieldImpl customField = new BASECustomFieldImpl();
		customField.setItemIdentifier(field.getItemIdentifier());
		customField.setFieldType(field.getFieldType() != null ? field.getFieldType() : BASECustomFieldType.TEXT);
		BASECustomFieldValueImpl fieldValue = new BASECustomFieldValueImpl(customField);
		fieldValue.setTextValue(value == null ? null : value.toString());
		task.addCustomField(fieldValue);
	}
}
