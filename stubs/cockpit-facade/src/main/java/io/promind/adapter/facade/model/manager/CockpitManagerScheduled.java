/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.manager;

import java.io.Serializable;

public class CockpitManagerScheduled implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	private String cron;
	private boolean runAtStartup;
	private CockpitListenerEvent event;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getCron() {
		return cron;
	}

	public boolean isRunAtStartup() {
		return runAtStartup;
	}

	public CockpitListenerEvent getEvent() {
		return event;
	}
}
