/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.apps.workerapp;

import io.promind.adapter.facade.model.ApplicationContext;

/** A direct request to a worker's adapter ("about"), answered under its request id. */
public class CockpitRemoteWorkerRequestDefinition {

	private String requestId;
	private String requestMethod;
	private ApplicationContext applicationContext;

	public String getRequestId() {
		return requestId;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
