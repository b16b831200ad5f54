/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

/** A reference to a stored object: its id, its URI below the REST root, and its name. */
public class ObjectRef {

	private String cockpitId;
	private String uri;
	private String objname;

	public ObjectRef(String cockpitId) {
		this.cockpitId = cockpitId;
	}

	public ObjectRef() {
	}

	/** A reference to the object; with the name of the object when withName is set. */
	public ObjectRef(IBASEObject object, boolean withName) {
		this.cockpitId = object.getCockpitId() != null ? object.getCockpitId() : object.getItemIdentifier();
		if (withName) {
			this.objname = object.getObjname();
		}
	}

	public String getCockpitId() {
		return cockpitId;
	}

	public String getUri() {
		return uri;
	}

	public String getObjname() {
		return objname;
	}
}
