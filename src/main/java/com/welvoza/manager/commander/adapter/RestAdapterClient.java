/*
 * Plugs IBASEObject in as the item type and RemoteObject as the second type argument of
 * SimpleClientBase, overriding update, getById, create and search. Each override ignores its
 * arguments and returns null, so a caller receives no CockpitHttpResponse or ResponseSearch and
 * must handle a null result.
 */
package com.welvoza.manager.commander.adapter;

import io.promind.adapter.facade.SimpleClientBase;
import io.promind.adapter.facade.domain.module_1_1.dataexchange.dtx_transferattrmetadata.IDTXTransferAttrMetadata;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;
import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.adapter.facade.response.ResponseSearch;
import io.promind.communication.facade.CockpitHttpResponse;

import java.rmi.server.RemoteObject;
import java.util.List;
import java.util.Map;

public class RestAdapterClient extends SimpleClientBase<IBASEObject, RemoteObject> {
	
    private static final long serialVersionUID = 1L;

    @Override 
	public CockpitHttpResponse<IBASEObject> update(
				ApplicationContext context, String requestID,
				IBASEObject itembase,
				Map<String, Object> additionalAttributes,
				List<IDTXTransferAttrMetadata> profile) {
		return null;
	}

	@Override 
	public CockpitHttpResponse<IBASEObject> getById(
				ApplicationContext context, String id, boolean loadFresh) {
		return null;
	}

	@Override 
	public CockpitHttpResponse<IBASEObject> create(ApplicationContext context, String itemId,
					IBASEObject ccmBaseInstance,
					List<IDTXTransferAttrMetadata> transferProfile) {
		return null;
	}

	/**
	 * The query, schema, field list and item count are not read, and the result is null rather
	 * than an empty list.
	 */
	@Override 
	public ResponseSearch<List<IBASEObject>> search(ApplicationContext context, String query,
			String schema, String fields, int items) {
		return null;
	}
}
