/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.dam.dam_detail;

import io.promind.adapter.facade.model.ObjectRef;

/** A detail of an IAM account: its type and value. */
public interface IDAMDetail {

	ObjectRef getDetailTypeRef();

	Object getStringValue();
}
