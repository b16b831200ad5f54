/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contributorgroup;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

/** A group of an outside system (its context, id and record id there). */
public class DTXContributorGroupImpl extends BASEObjectImpl implements IDTXContributorGroup {

	public DTXContributorGroupImpl(String contextCode, String itemIdentifier, String recordId) {
		setObjexternalcontextcode(contextCode);
		setItemIdentifier(itemIdentifier);
		setObjexternalcontentproviderrecordid(recordId);
	}
}
