/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.manager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** A feature of the worker: where it is offered (topic, command, sensor, service) and its events. */
public class CockpitManagerFeature implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private List<String> available;
	private Integer topicLockDuration;
	private Map<String, Object> params;
	private CockpitListenerEvent onInit;
	private CockpitListenerEvent onExecute;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<String> getAvailable() {
		return available;
	}

	public void setAvailable(List<String> available) {
		this.available = available;
	}

	public Integer getTopicLockDuration() {
		return topicLockDuration;
	}

	public void setTopicLockDuration(Integer topicLockDuration) {
		this.topicLockDuration = topicLockDuration;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public CockpitListenerEvent getOnInit() {
		return onInit;
	}

	public void setOnInit(CockpitListenerEvent onInit) {
		this.onInit = onInit;
	}

	public CockpitListenerEvent getOnExecute() {
		return onExecute;
	}

	public void setOnExecute(CockpitListenerEvent onExecute) {
		this.onExecute = onExecute;
	}
}
