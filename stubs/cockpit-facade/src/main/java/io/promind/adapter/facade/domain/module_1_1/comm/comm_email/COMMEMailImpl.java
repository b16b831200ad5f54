/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.domain.module_1_1.comm.comm_email;

import io.promind.adapter.facade.domain.module_1_1.content.content_document.CONTENTDocumentImpl;
import io.promind.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;
import io.promind.adapter.facade.model.ObjectRef;

import java.util.ArrayList;
import java.util.List;

/** A mail: addresses, subject, body, its local attachment files and the refs of uploaded ones. */
public class COMMEMailImpl extends BASEObjectImpl implements ICOMMEMail {

	private String mailFrom;
	private String mailTo;
	private String mailSubject;
	private String mailBody;
	private List<CONTENTDocumentImpl> attachments;
	private List<ObjectRef> attachmentsByRef;
	private List<ObjectRef> attachmentsImagesByRef;

	@Override
	public List<CONTENTDocumentImpl> getAttachments() {
		return attachments;
	}

	public void addAttachment(CONTENTDocumentImpl attachment) {
		if (attachments == null) {
			attachments = new ArrayList<>();
		}
		attachments.add(attachment);
	}

	public void addAttachmentsByRef(ObjectRef ref) {
		if (attachmentsByRef == null) {
			attachmentsByRef = new ArrayList<>();
		}
		attachmentsByRef.add(ref);
	}

	public void addAttachmentsImagesByRef(ObjectRef ref) {
		if (attachmentsImagesByRef == null) {
			attachmentsImagesByRef = new ArrayList<>();
		}
		attachmentsImagesByRef.add(ref);
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public String getMailTo() {
		return mailTo;
	}

	public void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public String getMailBody() {
		return mailBody;
	}

	public void setMailBody(String mailBody) {
		this.mailBody = mailBody;
	}
}
