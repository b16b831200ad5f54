/*
 * Plain holder for one entry of the deviations list in ADComplianceInformation, naming the
 * property, the kind of difference and both compared values.
 */
package com.welvoza.manager.commander.model.sysadmin;

/**
 * One property whose value in IAM and in the system (AD) differ.
 */
public class ADComplianceDeviation {

	private CompliancePropertyDeviationType deviationType;
	private String propertyName;
	/**
	 * Both values are kept as text whatever the property's type, so a date or flag has to be
	 * turned into a string before it is stored here.
	 */
	private String valueIAM;
	private String valueSystem;

	public CompliancePropertyDeviationType getDeviationType() {
		return deviationType;
	}

	public void setDeviationType(CompliancePropertyDeviationType deviationType) {
		this.deviationType = deviationType;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getValueIAM() {
		return valueIAM;
	}

	public void setValueIAM(String valueIAM) {
		this.valueIAM = valueIAM;
	}

	public String getValueSystem() {
		return valueSystem;
	}

	public void setValueSystem(String valueSystem) {
		this.valueSystem = valueSystem;
	}
}
