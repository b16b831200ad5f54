/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.dam.dam_account;

import io.promind.adapter.facade.domain.module_1_1.dam.dam_detail.DAMDetailImpl;
import io.promind.adapter.facade.domain.module_1_1.dam.dam_identity.DAMIdentityImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

import java.util.Date;
import java.util.List;

/** An account of an identity in a technical service (IAM). */
public class DAMAccountImpl extends BASEObjectImpl {

	private String techServiceId;
	private DAMIdentityImpl owner;
	private List<DAMDetailImpl> accountDetails;
	private Date validfrom;
	private Date validuntil;

	public DAMIdentityImpl getOwner() {
		return owner;
	}

	public List<DAMDetailImpl> getAccountDetails() {
		return accountDetails;
	}

	public Date getValidfrom() {
		return validfrom;
	}

	public Date getValiduntil() {
		return validuntil;
	}
}
