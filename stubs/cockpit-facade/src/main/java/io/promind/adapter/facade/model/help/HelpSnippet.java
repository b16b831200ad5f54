/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.help;

/** An example (for instance a capabilities file) that shows how a command is used. */
public class HelpSnippet {

	private final SnippetType type;
	private final String key;
	private String snippet;
	private String subjectMLString_de;
	private String subjectMLString_en;

	public HelpSnippet(SnippetType type, String key, String snippet) {
		this.type = type;
		this.key = key;
		this.snippet = snippet;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setSubjectMLString_de(String subject) {
		this.subjectMLString_de = subject;
	}

	public void setSubjectMLString_en(String subject) {
		this.subjectMLString_en = subject;
	}
}
