/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_3_1.services.service_healthcheckentry;

public class SERVICEHealthCheckEntryImpl implements ISERVICEHealthCheckEntry {

	private long serverFreeMemory;
	private long serverMaxMemory;
	private long serverTotalMemory;

	@Override
	public void setServerFreeMemory(long serverFreeMemory) {
		this.serverFreeMemory = serverFreeMemory;
	}

	@Override
	public void setServerMaxMemory(long serverMaxMemory) {
		this.serverMaxMemory = serverMaxMemory;
	}

	@Override
	public void setServerTotalMemory(long serverTotalMemory) {
		this.serverTotalMemory = serverTotalMemory;
	}
}
