package com.welvoza.manager.commander.model.sysadmin;

/**
 * How an account stands between the system (AD) and IAM.
 */
public enum ComplianceAccountDeviationType {
	UNKNOWN_SYSTEM, UNKNOWN_IAM_OWNER, UNKNOWN_IAM_ACCOUNT_AND_OWNER, DEVIATIONS, INITIAL_IMPORT
}
