/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.help;

import java.util.ArrayList;
import java.util.List;

/** Help text of a command prefix and its commands, in German and English. */
public class Help {

	private final String key;
	private final String subjectMLString_de;
	private final String descriptionMLString_de;
	private final String subjectMLString_en;
	private final String descriptionMLString_en;
	private final List<HelpContent> contents = new ArrayList<>();

	public Help(String key, String subjectDe, String descriptionDe, String subjectEn, String descriptionEn) {
		this.key = key;
		this.subjectMLString_de = subjectDe;
		this.descriptionMLString_de = descriptionDe;
		this.subjectMLString_en = subjectEn;
		this.descriptionMLString_en = descriptionEn;
	}

	public void addContent(HelpContent content) {
		contents.add(content);
	}

	/** Adds the help of one command. */
	public HelpContent addHelpSnippet(String command, String subjectDe, String descriptionDe, String subjectEn, String descriptionEn) {
		HelpContent content = new HelpContent(HelpContentType.MANAGERCOMMAND, subjectDe + " (" + command + ")", descriptionDe,
				subjectEn + " (" + command + ")", descriptionEn);
		addContent(content);
		return content;
	}

	public String getKey() {
		return key;
	}

	public List<HelpContent> getContents() {
		return contents;
	}
}
