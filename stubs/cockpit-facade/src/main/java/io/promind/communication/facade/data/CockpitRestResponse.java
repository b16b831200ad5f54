/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade.data;

import io.promind.communication.facade.CockpitHttpResponse;

/** The JSON envelope of the Cockpit REST API: {"success":..,"result":..,"message":..}. */
public class CockpitRestResponse<T> {

	private boolean success;
	private T result;
	private String message;

	public CockpitRestResponse() {
	}

	public CockpitRestResponse(T result) {
		this.success = true;
		this.result = result;
	}

	public CockpitRestResponse(CockpitHttpResponse<T> response) {
		this.success = response.isSuccess();
		this.result = response.getResult();
		this.message = response.getStatusText();
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.success = true;
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
