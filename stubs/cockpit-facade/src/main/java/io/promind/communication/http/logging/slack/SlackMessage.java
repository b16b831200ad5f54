/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.http.logging.slack;

import io.promind.communication.http.logging.slack.message.Attachment;
import io.promind.communication.http.logging.slack.message.Block;

import java.util.ArrayList;
import java.util.List;

/** The JSON a Slack incoming webhook takes. */
public class SlackMessage {

	private String text;
	private String color;
	private List<Block> blocks;
	private List<Attachment> attachments;

	/** Adds a header block with the text. */
	public void addHeaderBlock(String text) {
		if (blocks == null) {
			blocks = new ArrayList<>();
		}
		blocks.add(new Block("header", text));
	}

	/** Adds an empty attachment and returns it. */
	public Attachment addAttachment() {
		if (attachments == null) {
			attachments = new ArrayList<>();
		}
		Attachment attachment = new Attachment();
		attachments.add(attachment);
		return attachment;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setBlocks(List<Block> blocks) {
		this.blocks = blocks;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}
}
