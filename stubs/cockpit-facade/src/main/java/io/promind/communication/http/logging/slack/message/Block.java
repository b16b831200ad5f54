/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.http.logging.slack.message;

import java.util.LinkedHashMap;
import java.util.Map;

/** A Slack layout block: its type and plain text. */
public class Block {

	private String type;
	private Map<String, Object> text;

	public Block(String type, String text) {
		this.type = type;
		this.text = new LinkedHashMap<>();
		this.text.put("type", "plain_text");
		this.text.put("text", text);
	}
}
