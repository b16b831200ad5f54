/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.procex.procex_executionstore;

import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;

/** The record of one process start. */
public class PROCEXExecutionStoreImpl extends BASEObjectImpl {
}
