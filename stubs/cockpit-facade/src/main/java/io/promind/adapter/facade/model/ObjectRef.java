/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model;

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
