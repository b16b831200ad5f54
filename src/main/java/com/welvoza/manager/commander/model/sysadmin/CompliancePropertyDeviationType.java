package com.welvoza.manager.commander.model.sysadmin;

/**
 * How a property differs: missing in the system, missing in IAM, or a different value.
 */
public enum CompliancePropertyDeviationType {
	MISSING_SYTEM, MISSING_IAM, DEVIATION
}
