/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade.data;

public class CockpitGenericDataHierarchy extends CockpitGenericData {

	private static final long serialVersionUID = 1L;
}
