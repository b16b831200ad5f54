/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.system.base.base_object;

public interface IBASEObject {

	String getCockpitId();

	void setCockpitId(String cockpitId);

	String getItemIdentifier();

	void setItemIdentifier(String itemIdentifier);

	String getObjname();

	String getObjexternalkey();
}
