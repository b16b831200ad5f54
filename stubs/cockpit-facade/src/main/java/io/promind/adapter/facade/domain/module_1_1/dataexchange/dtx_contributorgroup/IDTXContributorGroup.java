/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contributorgroup;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

public interface IDTXContributorGroup extends IBASEObject {

	String getSubjectMLString_de();

	String getObjexternalcontentproviderrecordid();
}
