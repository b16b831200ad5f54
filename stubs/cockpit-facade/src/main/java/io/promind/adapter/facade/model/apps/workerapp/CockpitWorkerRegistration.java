/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.apps.workerapp;

import io.promind.adapter.facade.domain.module_1_1.worker.workerjobtype.WorkerJobType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a worker registers with (its capabilities by job type) and what it gets back (token). */
public class CockpitWorkerRegistration {

	private String registerAsWorkerId;
	private String registerFromServerIP;
	private String registerFromServerHostname;
	private Map<WorkerJobType, List<String>> capabilities = new LinkedHashMap<>();
	private String token;
	private String response;

	public void addCapability(WorkerJobType type, String key) {
		capabilities.computeIfAbsent(type, t -> new ArrayList<>()).add(key);
	}

	public Map<WorkerJobType, List<String>> getCapabilities() {
		return capabilities;
	}

	public String getRegisterAsWorkerId() {
		return registerAsWorkerId;
	}

	public void setRegisterAsWorkerId(String registerAsWorkerId) {
		this.registerAsWorkerId = registerAsWorkerId;
	}

	public void setRegisterFromServerIP(String registerFromServerIP) {
		this.registerFromServerIP = registerFromServerIP;
	}

	public void setRegisterFromServerHostname(String registerFromServerHostname) {
		this.registerFromServerHostname = registerFromServerHostname;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getResponse() {
		return response;
	}
}
