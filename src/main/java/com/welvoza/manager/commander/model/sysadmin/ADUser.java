/*
 * Gson fills one object per user from the scripts' JSON output: the @SerializedName annotations
 * tie each PascalCase AD attribute to a camelCase field, while mail, kostenstelle and
 * employeeNumber carry no annotation and are read under their own field names. The attributes
 * mirror those of ADComplianceInformation, whose ADComplianceGroup constructor takes one of the
 * distinguished names held in memberOf. ADUserList holds many of these users.
 */
package com.welvoza.manager.commander.model.sysadmin;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * An Active Directory user as the AD PowerShell scripts print it (PascalCase AD attributes, the
 * custom attributes as they are named in AD).
 */
public class ADUser {

	@SerializedName("ObjectGUID")
	private String objectGUID;
	@SerializedName("Name")
	private String name;
	@SerializedName("SamAccountName")
	private String samAccountName;
	@SerializedName("UserPrincipalName")
	private String userPrincipalName;
	@SerializedName("DistinguishedName")
	private String distinguishedName;
	/**
	 * Has no counterpart field in ADComplianceInformation.
	 */
	@SerializedName("ObjectClass")
	private String objectClass;
	@SerializedName("GivenName")
	private String givenName;
	@SerializedName("Surname")
	private String surname;
	/**
	 * A missing or null value leaves this null rather than false, as with every boxed field here,
	 * including the expiration date below.
	 */
	@SerializedName("Enabled")
	private Boolean enabled;
	@SerializedName("AccountExpirationDate")
	private Date accountExpirationDate;
	/**
	 * Raw distinguished names, one per group; ADComplianceGroup takes such a name and keeps its
	 * first comma-separated part, without CN=, as the group name.
	 */
	@SerializedName("MemberOf")
	private List<String> memberOf;
	private String mail;
	private String kostenstelle;
	private String employeeNumber;

	public String getObjectGUID() {
		return objectGUID;
	}

	public void setObjectGUID(String objectGUID) {
		this.objectGUID = objectGUID;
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

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
	}

	public String getDistinguishedName() {
		return distinguishedName;
	}

	public void setDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Date getAccountExpirationDate() {
		return accountExpirationDate;
	}

	public void setAccountExpirationDate(Date accountExpirationDate) {
		this.accountExpirationDate = accountExpirationDate;
	}

	public List<String> getMemberOf() {
		return memberOf;
	}

	public void setMemberOf(List<String> memberOf) {
		this.memberOf = memberOf;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getKostenstelle() {
		return kostenstelle;
	}

	public void setKostenstelle(String kostenstelle) {
		this.kostenstelle = kostenstelle;
	}

	public String getEmployeeNumber() {
		return employeeNumber;
	}

	public void setEmployeeNumber(String employeeNumber) {
		this.employeeNumber = employeeNumber;
	}
}
