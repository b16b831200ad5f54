/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.system.base.base_object;

import io.promind.adapter.facade.domain.module_1_1.system.system_objectclass.ISYSTEMObjectClass;

public interface IBASEObject extends ISYSTEMObjectClass {

	String getCockpitId();

	void setCockpitId(String cockpitId);

	String getItemIdentifier();

	void setItemIdentifier(String itemIdentifier);

	String getObjname();

	String getObjexternalkey();

	String getObjexternalcontentproviderrecordid();

	void setSubjectMLString_de(String subject);
}
