/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.dam.dam_detail;

import io.promind.adapter.facade.model.ObjectRef;

public class DAMDetailImpl implements IDAMDetail {

	private ObjectRef detailTypeRef;
	private String stringValue;

	@Override
	public ObjectRef getDetailTypeRef() {
		return detailTypeRef;
	}

	@Override
	public Object getStringValue() {
		return stringValue;
	}
}
