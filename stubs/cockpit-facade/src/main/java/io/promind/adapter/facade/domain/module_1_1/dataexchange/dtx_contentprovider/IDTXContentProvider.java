/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contentprovider;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

/** Describes an adapter: its name, version and where it connects to. */
public interface IDTXContentProvider extends IBASEObject {

	void setDxappinfoversion(String version);

	void setDxcontextname(String name);

	void setUrl(String url);
}
