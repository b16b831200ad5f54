/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.comm.comm_email;

import io.promind.adapter.facade.domain.module_1_1.content.content_document.ICONTENTDocument;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;

import java.util.List;

public interface ICOMMEMail extends IBASEObject {

	List<? extends ICONTENTDocument> getAttachments();
}
