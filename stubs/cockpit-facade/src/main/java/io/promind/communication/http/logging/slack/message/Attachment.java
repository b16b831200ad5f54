/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.http.logging.slack.message;

/** A Slack message attachment. */
public class Attachment {

	private String color;
	private String title;
	private String text;
}
