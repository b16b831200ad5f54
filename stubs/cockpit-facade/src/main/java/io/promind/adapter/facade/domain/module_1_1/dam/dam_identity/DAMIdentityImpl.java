/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.dam.dam_identity;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;
import io.promind.adapter.facade.model.ObjectRef;

/** The identity owning IAM accounts, and the person it belongs to. */
public class DAMIdentityImpl extends BASEObjectImpl {

	private String subjectMLString;
	private ObjectRef identityPersonRef;

	public String getSubjectMLString() {
		return subjectMLString;
	}

	public ObjectRef getIdentityPersonRef() {
		return identityPersonRef;
	}
}
