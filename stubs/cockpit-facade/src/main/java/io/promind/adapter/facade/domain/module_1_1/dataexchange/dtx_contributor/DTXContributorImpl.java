/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contributor;

import io.promind.adapter.facade.domain.module_1_1.crm.crm_person.ICRMPerson;
import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contributorgroup.DTXContributorGroupImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;
import io.promind.adapter.facade.model.ObjectRef;

import java.util.ArrayList;
import java.util.List;

/** A user of an outside system, the persons it belongs to and its groups. */
public class DTXContributorImpl extends BASEObjectImpl implements IDTXContributor {

	private String userId;
	private String emailAddress;
	private List<ICRMPerson> relatedPersons;
	private List<DTXContributorGroupImpl> groups;
	private List<ObjectRef> groupsRefs;

	public DTXContributorImpl() {
	}

	public DTXContributorImpl(String contextCode, String itemIdentifier, String recordId) {
		setObjexternalcontextcode(contextCode);
		setItemIdentifier(itemIdentifier);
		setObjexternalcontentproviderrecordid(recordId);
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	@Override
	public void addRelatedPersons(ICRMPerson person) {
		if (relatedPersons == null) {
			relatedPersons = new ArrayList<>();
		}
		relatedPersons.add(person);
	}

	@Override
	public List<DTXContributorGroupImpl> getGroups() {
		return groups == null ? new ArrayList<>() : groups;
	}

	@Override
	public void addGroupsByRef(ObjectRef group) {
		if (groupsRefs == null) {
			groupsRefs = new ArrayList<>();
		}
		groupsRefs.add(group);
	}
}
