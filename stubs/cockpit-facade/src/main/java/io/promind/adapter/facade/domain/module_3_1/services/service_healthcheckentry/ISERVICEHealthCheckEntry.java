/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_3_1.services.service_healthcheckentry;

public interface ISERVICEHealthCheckEntry {

	void setServerFreeMemory(long serverFreeMemory);

	void setServerMaxMemory(long serverMaxMemory);

	void setServerTotalMemory(long serverTotalMemory);
}
