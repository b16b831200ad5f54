/*
 * Gson maps the PascalCase keys of each printed group to these fields through @SerializedName, so
 * renaming a field leaves parsing intact but changing an annotation value breaks it; keys not
 * named here are ignored by Gson.
 */
package com.welvoza.manager.commander.model.sysadmin;

import com.google.gson.annotations.SerializedName;

/**
 * An Active Directory group as the AD PowerShell scripts print it.
 */
public class ADGroup {

	@SerializedName("DistinguishedName")
	private String distinguishedName;
	@SerializedName("Name")
	private String name;
	@SerializedName("SamAccountName")
	private String samAccountName;

	public String getDistinguishedName() {
		return distinguishedName;
	}

	public void setDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSamAccountName() {
		return samAccountName;
	}

	public void setSamAccountName(String samAccountName) {
		this.samAccountName = samAccountName;
	}
}
