/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.help;

import java.util.ArrayList;
import java.util.List;

/** Help text of a command prefix and its commands, in German and English. */
public class Help {

	private String key;
	private String titleDe;
	private String descriptionDe;
	private String titleEn;
	private String descriptionEn;
	private List<Help> snippets = new ArrayList<>();

	public Help(String key, String titleDe, String descriptionDe, String titleEn, String descriptionEn) {
		this.key = key;
		this.titleDe = titleDe;
		this.descriptionDe = descriptionDe;
		this.titleEn = titleEn;
		this.descriptionEn = descriptionEn;
	}

	public void addHelpSnippet(String key, String titleDe, String descriptionDe, String titleEn, String descriptionEn) {
		snippets.add(new Help(key, titleDe, descriptionDe, titleEn, descriptionEn));
	}

	public String getKey() {
		return key;
	}

	public String getTitleEn() {
		return titleEn;
	}

	public List<Help> getSnippets() {
		return snippets;
	}
}
