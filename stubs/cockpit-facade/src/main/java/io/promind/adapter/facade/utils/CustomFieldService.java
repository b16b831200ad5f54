/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.utils;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield.BASECustomFieldImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfield.IBASECustomField;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldtype.BASECustomFieldType;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldvalue.BASECustomFieldValueImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldvalue.IBASECustomFieldValue;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;
import io.promind.adapter.facade.domain.module_1_1.task.task_task.TASKTaskImpl;

import java.util.List;

/** Reads and sets the custom field values of an object; values are kept as text and read by field type. */
public class CustomFieldService {

	public static Object getCustomFieldValue(TASKTaskImpl task, IBASECustomFieldValue value) {
		return value == null ? null : typed(value);
	}

	/** The value of the object's custom field with that identifier, or null. */
	public static Object getCustomFieldValue(IBASEObject object, String itemIdentifier) {
		List<IBASECustomFieldValue> values = ((BASEObjectImpl) object).getCustomFields();
		if (values != null) {
			for (IBASECustomFieldValue value : values) {
				if (itemIdentifier.equals(value.getCustomField().getItemIdentifier())) {
					return typed(value);
				}
			}
		}
		return null;
	}

	public static void setCustomField(TASKTaskImpl task, IBASECustomField field, Object value) {
		setCustomField(task, field, value, field.getFieldType());
	}

	public static void setCustomField(IBASEObject object, IBASECustomField field, Object value, BASECustomFieldType type) {
		BASECustomFieldImpl customField = new BASECustomFieldImpl();
		customField.setItemIdentifier(field.getItemIdentifier());
		customField.setFieldType(type != null ? type : BASECustomFieldType.TEXT);
		BASECustomFieldValueImpl fieldValue = new BASECustomFieldValueImpl(customField);
		fieldValue.setTextValue(value == null ? null : value.toString());
		((BASEObjectImpl) object).addCustomField(fieldValue);
	}

	private static Object typed(IBASECustomFieldValue value) {
		String text = value.getTextValue();
		BASECustomFieldType type = value.getCustomField() == null ? null : value.getCustomField().getFieldType();
		if (text == null || type == null) {
			return text;
		}
		switch (type) {
		case BOOLEAN:
			return Boolean.valueOf(text);
		case INTEGER:
			return Integer.valueOf(text);
		case LONG:
			return Long.valueOf(text);
		default:
			return text;
		}
	}
}
