/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.system.system_objectclass;

/** Any object type of the Cockpit data model. */
public interface ISYSTEMObjectClass {
}
