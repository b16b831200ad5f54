/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.http.logging.slack.message;

/** A Slack message attachment. */
public class Attachment {

	private String color;
	private String title;
	private String text;

	public void setColor(String color) {
		this.color = color;
	}

	public void setText(String text) {
		this.text = text;
	}
}
