/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.help;

import io.promind.utils.FileUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** A part of a help: prerequisites or one command, with its parameters, return values and snippets. */
public class HelpContent {

	private final HelpContentType type;
	private final String subjectMLString_de;
	private String descriptionMLString_de;
	private final String subjectMLString_en;
	private String descriptionMLString_en;
	private final List<HelpParameter> parameters = new ArrayList<>();
	private final List<HelpReturnValue> returnValues = new ArrayList<>();
	private final List<HelpSnippet> snippets = new ArrayList<>();

	public HelpContent(HelpContentType type, String subjectDe, String subjectEn) {
		this(type, subjectDe, null, subjectEn, null);
	}

	public HelpContent(HelpContentType type, String subjectDe, String descriptionDe, String subjectEn, String descriptionEn) {
		this.type = type;
		this.subjectMLString_de = subjectDe;
		this.descriptionMLString_de = descriptionDe;
		this.subjectMLString_en = subjectEn;
		this.descriptionMLString_en = descriptionEn;
	}

	public void setDescriptionMLString_en(String description) {
		this.descriptionMLString_en = description;
	}

	public void addParameter(HelpParameter parameter) {
		parameters.add(parameter);
	}

	/** Adds a text parameter. */
	public void addSimpleParameter(String name, boolean required, Object defaultValue, String titleDe, String descriptionDe, String titleEn,
			String descriptionEn) {
		addParameter(new HelpParameter(ParameterDataType.STRING, name, required, defaultValue == null ? "" : defaultValue.toString(), "", titleDe, titleEn,
				descriptionEn, descriptionDe));
	}

	public void addReturnValue(HelpReturnValue returnValue) {
		returnValues.add(returnValue);
	}

	public void addSnippet(HelpSnippet snippet) {
		snippets.add(snippet);
	}

	/** Adds the classpath resource folder+file as a snippet. */
	public HelpSnippet createSnnippetFromResFile(SnippetType type, String key, String subjectDe, String subjectEn, String folder, String file) {
		InputStream resource = HelpContent.class.getResourceAsStream(folder + file);
		HelpSnippet snippet = new HelpSnippet(type, key, resource == null ? null : FileUtils.getStreamToString(resource));
		snippet.setSubjectMLString_de(subjectDe);
		snippet.setSubjectMLString_en(subjectEn);
		addSnippet(snippet);
		return snippet;
	}

	public String getSubjectMLString_en() {
		return subjectMLString_en;
	}

	public List<HelpParameter> getParameters() {
		return parameters;
	}

	public List<HelpSnippet> getSnippets() {
		return snippets;
	}
}
