/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.http.logging.slack.message;

import java.util.Map;

/** A Slack layout block: its type and text. */
public class Block {

	private String type;
	private Map<String, Object> text;
}
