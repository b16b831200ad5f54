/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contentprovider;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

public class DTXContentProviderImpl extends BASEObjectImpl implements IDTXContentProvider {

	private String dxappinfoversion;
	private String dxcontextname;
	private String url;

	@Override
	public void setDxappinfoversion(String version) {
		this.dxappinfoversion = version;
	}

	@Override
	public void setDxcontextname(String name) {
		this.dxcontextname = name;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}
}
