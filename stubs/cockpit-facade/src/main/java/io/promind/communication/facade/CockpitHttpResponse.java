/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade;

import io.promind.logging.model.Status;

import java.util.ArrayList;
import java.util.List;

/** Outcome of a call: a result, the raw response text and a status. A new response is not a success. */
public class CockpitHttpResponse<T> {

	private T result;
	private String response;
	private String message;
	private int statusCode;
	private Status responseStatus = Status.UNDEFINED;

	public CockpitHttpResponse() {
	}

	public CockpitHttpResponse(Status status) {
		this.responseStatus = status;
	}

	public CockpitHttpResponse(Status status, T result) {
		this.responseStatus = status;
		this.result = result;
	}

	/** Copies status, status code, message and response text of another response, not its result. */
	public CockpitHttpResponse(CockpitHttpResponse<?> other) {
		if (other != null) {
			this.responseStatus = other.responseStatus;
			this.statusCode = other.statusCode;
			this.message = other.message;
			this.response = other.response;
		}
	}

	public boolean isSuccess() {
		return responseStatus == Status.SUCCESS;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	/** Sets the result, and the status when one is given. */
	public void setResult(T result, Status status) {
		this.result = result;
		if (status != null) {
			this.responseStatus = status;
		}
	}

	public void setSuccess(T result, String message) {
		setResult(result, Status.SUCCESS);
		this.message = message;
	}

	public void setSuccess(String message) {
		this.responseStatus = Status.SUCCESS;
		this.message = message;
	}

	public void setError(String message) {
		this.responseStatus = Status.FAILURE_CANCELLED;
		this.message = message;
	}

	/** The results of a call that gives several: the result when it is a list, else a list of it. */
	@SuppressWarnings("unchecked")
	public List<T> getResultList() {
		if (result instanceof List) {
			return (List<T>) result;
		}
		List<T> list = new ArrayList<>();
		if (result != null) {
			list.add(result);
		}
		return list;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Status getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(Status responseStatus) {
		this.responseStatus = responseStatus;
	}

	public String getStatusText() {
		return message != null ? message : response;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
