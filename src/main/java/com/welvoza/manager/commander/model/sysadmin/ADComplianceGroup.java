package com.welvoza.manager.commander.model.sysadmin;

/**
 * A group an account is member of, by its distinguished name; the name is its CN.
 */
public class ADComplianceGroup {

	private final String distinguishedName;
	private final String name;

	public ADComplianceGroup(String distinguishedName) {
		this.distinguishedName = distinguishedName;
		String first = distinguishedName.split(",")[0];
		this.name = first.startsWith("CN=") ? first.substring(3) : first;
	}

	public String getDistinguishedName() {
		return distinguishedName;
	}

	public String getName() {
		return name;
	}
}
