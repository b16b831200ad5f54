/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.worker.worker_jobexecution;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;
import io.promind.adapter.facade.domain.module_1_1.worker.worker_job.WORKERJobImpl;

/** One run of a job, with its params as JSON text. */
public class WORKERJobExecutionImpl extends BASEObjectImpl {

	private WORKERJobImpl executeJob;
	private String jobParams;

	public WORKERJobImpl getExecuteJob() {
		return executeJob;
	}

	public String getJobParams() {
		return jobParams;
	}
}
