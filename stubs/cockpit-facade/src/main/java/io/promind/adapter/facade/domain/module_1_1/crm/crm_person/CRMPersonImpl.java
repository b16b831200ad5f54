/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.crm.crm_person;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

/** A person, with the user account that belongs to it. */
public class CRMPersonImpl extends BASEObjectImpl implements ICRMPerson {

	private String firstname;
	private String lastname;
	private String itemIdentifierUser;

	@Override
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	@Override
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	@Override
	public void setItemIdentifierUser(String itemIdentifierUser) {
		this.itemIdentifierUser = itemIdentifierUser;
	}
}
