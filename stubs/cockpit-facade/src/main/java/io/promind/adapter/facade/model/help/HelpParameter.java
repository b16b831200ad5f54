/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.help;

/** A parameter of a command: type, name, whether required, default, examples and description. */
public class HelpParameter {

	private final ParameterDataType type;
	private final String name;
	private final boolean required;
	private final String defaultValue;
	private final String examples;
	private final String descriptionEn;
	private final String descriptionDe;

	public HelpParameter(ParameterDataType type, String name, boolean required, String defaultValue, String examples,
			String titleDe, String titleEn, String descriptionEn, String descriptionDe) {
		this.type = type;
		this.name = name;
		this.required = required;
		this.defaultValue = defaultValue;
		this.examples = examples;
		this.descriptionEn = descriptionEn;
		this.descriptionDe = descriptionDe;
	}

	public String getName() {
		return name;
	}

	public boolean isRequired() {
		return required;
	}
}
