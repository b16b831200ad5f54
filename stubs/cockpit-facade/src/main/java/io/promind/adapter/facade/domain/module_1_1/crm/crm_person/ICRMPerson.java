/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.crm.crm_person;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

public interface ICRMPerson extends IBASEObject {

	void setFirstname(String firstname);

	void setLastname(String lastname);

	void setItemIdentifierUser(String itemIdentifierUser);
}
