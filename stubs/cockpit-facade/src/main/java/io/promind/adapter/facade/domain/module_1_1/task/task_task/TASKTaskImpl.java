/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.task.task_task;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

/** A task, here an external task of a process topic. */
public class TASKTaskImpl extends BASEObjectImpl {
}
