/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.worker.worker_job;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;
import io.promind.adapter.facade.domain.module_1_1.worker.workerjobtype.WorkerJobType;

/** A job a worker offers: its key on the worker and its type. */
public class WORKERJobImpl extends BASEObjectImpl {

	private String jobKeyWorker;
	private WorkerJobType jobType;

	public String getJobKeyWorker() {
		return jobKeyWorker;
	}

	public WorkerJobType getJobType() {
		return jobType;
	}
}
