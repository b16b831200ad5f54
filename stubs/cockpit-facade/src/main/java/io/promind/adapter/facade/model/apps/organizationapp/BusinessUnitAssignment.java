/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.apps.organizationapp;

/** Assigns a person to a business unit in a role, for a time. */
public class BusinessUnitAssignment {

	private String businessUnit;
	private String person;
	private String role;
	private String validFrom;
	private String validTo;

	public void setBusinessUnit(String businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setValidFrom(String validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidTo(String validTo) {
		this.validTo = validTo;
	}
}
