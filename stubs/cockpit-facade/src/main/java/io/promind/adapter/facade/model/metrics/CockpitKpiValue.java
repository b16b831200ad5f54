/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.metrics;

/** One measured value of a KPI. */
public class CockpitKpiValue {

	private String kpiKey;
	private String contextKey;
	private Double value;
	private String recorded;

	public void setKpiKey(String kpiKey) {
		this.kpiKey = kpiKey;
	}

	public void setContextKey(String contextKey) {
		this.contextKey = contextKey;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	public void setRecorded(String recorded) {
		this.recorded = recorded;
	}
}
