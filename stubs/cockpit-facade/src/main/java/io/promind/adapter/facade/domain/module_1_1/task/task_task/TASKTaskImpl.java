/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.task.task_task;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldvalue.BASECustomFieldValueImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_customfieldvalue.IBASECustomFieldValue;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A task, here an external task of a process topic, with its custom field values. */
public class TASKTaskImpl extends BASEObjectImpl {

	private List<BASECustomFieldValueImpl> customFields = new ArrayList<>();

	public List<IBASECustomFieldValue> getCustomFields() {
		return customFields == null ? null : Collections.unmodifiableList(customFields);
	}

	public void addCustomField(BASECustomFieldValueImpl value) {
		customFields.add(value);
	}
}
