/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.manager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The capabilities file of a worker. */
public class CockpitManagerConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, CockpitManagerFeature> features;
	private Map<String, CockpitManagerScheduled> scheduled;
	private Map<String, CockpitManagerFolderListener> watchers;
	private Map<String, CockpitManagerAdapter> adapters;
	private List<String> repos;

	/** Empty sections, as written for a new capabilities file. */
	public void initEmpty() {
		features = new LinkedHashMap<>();
		scheduled = new LinkedHashMap<>();
		watchers = new LinkedHashMap<>();
		adapters = new LinkedHashMap<>();
		repos = new ArrayList<>();
	}

	public Map<String, CockpitManagerFeature> getFeatures() {
		return features;
	}

	public Map<String, CockpitManagerScheduled> getScheduled() {
		return scheduled;
	}

	public Map<String, CockpitManagerFolderListener> getWatchers() {
		return watchers;
	}

	public Map<String, CockpitManagerAdapter> getAdapters() {
		return adapters;
	}

	public List<String> getRepos() {
		return repos;
	}
}
