/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contributor;

import io.promind.adapter.facade.domain.module_1_1.crm.crm_person.ICRMPerson;
import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contributorgroup.IDTXContributorGroup;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;
import io.promind.adapter.facade.model.ObjectRef;

import java.util.List;

public interface IDTXContributor extends IBASEObject {

	String getUserId();

	void setUserId(String userId);

	void setEmailAddress(String emailAddress);

	void addRelatedPersons(ICRMPerson person);

	List<? extends IDTXContributorGroup> getGroups();

	void addGroupsByRef(ObjectRef group);
}
