/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade;

import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contentprovider.DTXContentProviderImpl;
import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_contentprovider.IDTXContentProvider;
import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_transferattrmetadata.IDTXTransferAttrMetadata;
import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.response.ResponseSearch;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.logging.model.Status;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** Base of an adapter that reads and writes objects of type T in an outside system. */
public abstract class SimpleClientBase<T, R> implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract CockpitHttpResponse<T> update(ApplicationContext context, String requestID, T itembase,
			Map<String, Object> additionalAttributes, List<IDTXTransferAttrMetadata> profile);

	public abstract CockpitHttpResponse<T> getById(ApplicationContext context, String id, boolean loadFresh);

	public abstract CockpitHttpResponse<T> create(ApplicationContext context, String itemId, T ccmBaseInstance,
			List<IDTXTransferAttrMetadata> transferProfile);

	public abstract ResponseSearch<List<T>> search(ApplicationContext context, String query, String schema, String fields, int items);

	/** Describes the adapter for the application context of a request. */
	public CockpitHttpResponse<IDTXContentProvider> getAbout(ApplicationContext context) {
		CockpitHttpResponse<IDTXContentProvider> response = new CockpitHttpResponse<>();
		if (context == null) {
			response.setError("No application context given");
			return response;
		}
		DTXContentProviderImpl about = new DTXContentProviderImpl();
		about.setDxappinfoversion("1.0");
		about.setSubjectMLString_de(getClass().getSimpleName());
		about.setDxcontextname(context.getDxcontextname());
		about.setItemIdentifier(context.getDxcontextidentifier());
		if (context.getHost() != null) {
			about.setUrl(context.getProtocol() + "://" + context.getHost() + (context.getPort() > 0 ? ":" + context.getPort() : "")
					+ (context.getContextPath() != null ? context.getContextPath() : ""));
		}
		response.setResult(about, Status.SUCCESS);
		return response;
	}
}
