/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.help;

/** A value a command returns. */
public class HelpReturnValue {

	private final ParameterDataType type;
	private final String name;
	private final String descriptionEn;

	public HelpReturnValue(ParameterDataType type, String name, String titleDe, String titleEn, String descriptionEn, String descriptionDe) {
		this.type = type;
		this.name = name;
		this.descriptionEn = descriptionEn;
	}

	public String getName() {
		return name;
	}
}
