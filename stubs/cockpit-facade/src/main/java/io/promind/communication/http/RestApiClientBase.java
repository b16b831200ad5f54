/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.http;

/** An authenticated client of one Cockpit server. */
public class RestApiClientBase {

	private final CockpitHttpClient client;

	public RestApiClientBase(CockpitHttpClient client) {
		this.client = client;
	}

	public CockpitHttpClient getClient() {
		return client;
	}
}
