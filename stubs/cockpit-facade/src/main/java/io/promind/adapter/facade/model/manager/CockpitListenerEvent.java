/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.manager;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An event of the capabilities file: the command to perform ("prefix:name") and its params. */
public class CockpitListenerEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String perform;
	private String credentials;
	private String skipIf;
	private String sensorKey;
	private boolean runForEach;
	private boolean debug;
	private Object convertParams;
	private List<Map<String, Object>> steps;
	private Map<String, Object> params;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getPerform() {
		return perform;
	}

	public void setPerform(String perform) {
		this.perform = perform;
	}

	public String getCredentials() {
		return credentials;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}

	public String getSkipIf() {
		return skipIf;
	}

	public void setSkipIf(String skipIf) {
		this.skipIf = skipIf;
	}

	public String getSensorKey() {
		return sensorKey;
	}

	public void setSensorKey(String sensorKey) {
		this.sensorKey = sensorKey;
	}

	public boolean isRunForEach() {
		return runForEach;
	}

	public void setRunForEach(boolean runForEach) {
		this.runForEach = runForEach;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public Object getConvertParams() {
		return convertParams;
	}

	public void setConvertParams(Object convertParams) {
		this.convertParams = convertParams;
	}

	public List<Map<String, Object>> getSteps() {
		return steps;
	}

	public void setSteps(List<Map<String, Object>> steps) {
		this.steps = steps;
	}

	public Map<String, Object> getParams() {
		if (params == null) {
			params = new LinkedHashMap<>();
		}
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public void addParam(String key, Object value) {
		getParams().put(key, value);
	}

	public String getParamAsString(String key) {
		Object value = getParams().get(key);
		return value == null ? null : value.toString();
	}
}
