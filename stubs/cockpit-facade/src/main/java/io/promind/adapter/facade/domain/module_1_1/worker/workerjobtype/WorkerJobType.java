/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.worker.workerjobtype;

public enum WorkerJobType {
	TOPIC, COMMAND, SENSOR, ADAPTER
}
