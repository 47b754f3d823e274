package com.bellator.identity.imanager.backend.server;

import com.bellator.identity.common.data.VirtualManagementSystemType;

/**
 * Translation of various virtualization platform identifiers into
 * common hardware IDs
 *
 */
public interface VirtualMachineIdentifierHardwareProfileTranslator {

	/**
	 * The VMS type whose identifiers this translator handles.
	 */
	public VirtualManagementSystemType getVirtualManagementSystemType();
	
	public String convertIdentifierToHardwareProfileString(final Object o);
	
	/**
	 * Reverses convertIdentifierToHardwareProfileString for strings it produced.
	 */
	public Object convertHardwareProfileStringToIdentifier(final String str);
	
}
