/*
 * Lists the two kinds a desktop application may be marked with.
 */
package com.bellator.identity.common.data;

public enum DesktopApplicationType {
	NORMAL,
	VMWARE_THINAPP
}
