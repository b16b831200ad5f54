/*
 * Gathers the compliance record of one account: fields that mirror ADUser's attributes, its groups
 * as ADComplianceGroup objects, the overall ComplianceAccountDeviationType and the list of
 * per-property ADComplianceDeviation entries, plus references to the matching IAM objects.
 * Attributes with no field of their own go into customInformation through addCustomInformation,
 * which creates that map on first use.
 */
package com.welvoza.manager.commander.model.sysadmin;

import io.promind.adapter.facade.model.ObjectRef;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The compliance of one account: its AD attributes, its IAM owner and account, and how they differ.
 */
public class ADComplianceInformation {

	private String objectGUID;
	private String name;
	private String samAccountName;
	private String userPrincipalName;
	private String distinguishedName;
	private String givenName;
	private String surname;
	private Boolean enabled;
	private Date accountExpirationDate;
	private String mail;
	private String kostenstelle;
	private String employeeNumber;
	/**
	 * Each ADComplianceGroup takes its name from the first comma-separated part of its
	 * distinguished name, stripping a leading CN=; for example
	 * CN=Sales,OU=Groups,DC=example,DC=com gives Sales.
	 */
	private List<ADComplianceGroup> memberOf;
	/**
	 * Null until set; holds how the account as a whole stands, while deviations lists the single
	 * properties that differ.
	 */
	private ComplianceAccountDeviationType accountDeviation;
	private List<ADComplianceDeviation> deviations;
	/**
	 * Each ObjectRef stays null until set, which is the case for any of owner, account or
	 * technical service that has no match.
	 */
	private ObjectRef ownerRef;
	private ObjectRef accountRef;
	private ObjectRef techServiceRef;
	/**
	 * Null until the first addCustomInformation call or setter; the getter returns this same map,
	 * so a caller's changes to it show up here.
	 */
	private Map<String, Object> customInformation;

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

	public List<ADComplianceGroup> getMemberOf() {
		return memberOf;
	}

	public void setMemberOf(List<ADComplianceGroup> memberOf) {
		this.memberOf = memberOf;
	}

	public ComplianceAccountDeviationType getAccountDeviation() {
		return accountDeviation;
	}

	public void setAccountDeviation(ComplianceAccountDeviationType accountDeviation) {
		this.accountDeviation = accountDeviation;
	}

	public List<ADComplianceDeviation> getDeviations() {
		return deviations;
	}

	public void setDeviations(List<ADComplianceDeviation> deviations) {
		this.deviations = deviations;
	}

	public ObjectRef getOwnerRef() {
		return ownerRef;
	}

	public void setOwnerRef(ObjectRef ownerRef) {
		this.ownerRef = ownerRef;
	}

	public ObjectRef getAccountRef() {
		return accountRef;
	}

	public void setAccountRef(ObjectRef accountRef) {
		this.accountRef = accountRef;
	}

	public ObjectRef getTechServiceRef() {
		return techServiceRef;
	}

	public void setTechServiceRef(ObjectRef techServiceRef) {
		this.techServiceRef = techServiceRef;
	}

	public Map<String, Object> getCustomInformation() {
		return customInformation;
	}

	public void setCustomInformation(Map<String, Object> customInformation) {
		this.customInformation = customInformation;
	}

	/** An AD attribute that has no property here. */
	public void addCustomInformation(String name, Object value) {
		// Creating the map lazily leaves it null for accounts without extra attributes; the
		// LinkedHashMap keeps the order attributes were added, and adding a name twice replaces
		// the earlier value.
		if (customInformation == null) {
			customInformation = new LinkedHashMap<>();
		}
		customInformation.put(name, value);
	}
}
