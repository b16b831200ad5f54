/*
 * Asks the Cockpit server's REST health endpoint for its health entry and turns the JSON answer
 * into a typed response. A parsed entry gives a successful result, an unparsable body gives an
 * error text, and every other outcome gives a cancelled failure.
 */
package com.welvoza.manager.commander.commands.cockpit.tools;

import com.google.gson.reflect.TypeToken;

import io.promind.adapter.facade.domain.module_3_1.services.service_healthcheckentry.ISERVICEHealthCheckEntry;
import io.promind.adapter.facade.domain.module_3_1.services.service_healthcheckentry.SERVICEHealthCheckEntryImpl;
import io.promind.adapter.facade.gson.GsonCockpit;
import io.promind.communication.facade.CockpitHttpResponse;
import io.promind.communication.facade.data.CockpitRestResponse;
import io.promind.communication.http.CockpitHttpClient;
import io.promind.logging.model.Status;

/**
 * Calls of the Cockpit server that several commands share.
 */
public class CockpitHelper {

	/** The health entry of the Cockpit server; a failed response when it does not answer with one. */
	public CockpitHttpResponse<ISERVICEHealthCheckEntry> getHealth(CockpitHttpClient client) {
		CockpitHttpResponse<String> response = client.get("/cockpit/service/rest/health");
		CockpitHttpResponse<ISERVICEHealthCheckEntry> health = new CockpitHttpResponse<>(response);
		if (response.isSuccess()) {
			try {
				CockpitRestResponse<SERVICEHealthCheckEntryImpl> entry = GsonCockpit.createDefault().fromJson(response.getResult(),
						new TypeToken<CockpitRestResponse<SERVICEHealthCheckEntryImpl>>() {
						}.getType());
				// Only a parsed answer that reports success and carries a result counts as
				// healthy.
				if (entry != null && entry.isSuccess() && entry.getResult() != null) {
					health.setResult(entry.getResult(), Status.SUCCESS);
					return health;
				}
			} catch (Exception e) {
				// Unparsable JSON returns here with the raw body in the error text, before the
				// failure status below is set.
				health.setError("No health entry in " + response.getResult());
				return health;
			}
		}
		// Reached both for an unsuccessful HTTP call and for a parsed answer without success or
		// result.
		health.setResponseStatus(Status.FAILURE_CANCELLED);
		return health;
	}
}
