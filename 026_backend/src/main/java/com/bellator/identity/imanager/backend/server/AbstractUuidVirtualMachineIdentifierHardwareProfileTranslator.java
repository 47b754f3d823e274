/*
 * Converts VM UUIDs to and from hardware profile strings. Each string is a prefix, then the high
 * 64 bits as eight space-separated hex pairs, a dash, and the low 64 bits laid out the same way.
 * Subclasses supply only the prefix; parsing strips it and regroups the hex digits into a UUID.
 */
package com.bellator.identity.imanager.backend.server;

import java.util.UUID;

public abstract class AbstractUuidVirtualMachineIdentifierHardwareProfileTranslator 
	implements VirtualMachineIdentifierHardwareProfileTranslator {


	protected abstract String getProfilePrefix();
	
	protected String getFromProfilePrefix() {
		return getProfilePrefix();
	}
	
	protected String getToProfilePrefix() {
		return getProfilePrefix();
	}
		
	/**
	 * Formats the 8 bytes of the value as space separated hex pairs,
	 * most significant byte first.
	 */
	private String formatBits(long bitsLong) {
		
		long mask = 0xFFL;
		
		StringBuffer strbf = new StringBuffer();
	
		String hexValue = null;
		
		// Each pass takes the lowest byte and prepends it, so 0x0123456789ABCDEF yields "01 23 45
		// 67 89 ab cd ef"; masking every byte keeps the sign-extending shift harmless.
		for(int i=0;i<8;i++) {
			if(i > 0) {
				strbf.insert(0, " ");
			}
			hexValue = Long.toHexString(bitsLong & mask);
			
			if(hexValue.length() == 1) {
				hexValue = "0" + hexValue;
			}
			
			strbf.insert(0, hexValue);
			bitsLong = (bitsLong >> 8);
		}
		
		return strbf.toString();
	}
	
	public String convertIdentifierToHardwareProfileString(final Object uuid) {

		// Null maps to null; a String must be in the form UUID.fromString accepts, and any other
		// type is rejected.
		if(uuid == null) {
			return null;
		}
		
		UUID vmUuid = null;
		
		if(uuid instanceof UUID) {
			vmUuid = (UUID)uuid;
		} else if(uuid instanceof String) {
			vmUuid = UUID.fromString((String)uuid);
		} else {
			throw new IllegalArgumentException("Unexpected UUID type: " + uuid);
		}
		
		StringBuffer strbf = new StringBuffer(getProfilePrefix());
		strbf.append(formatBits(vmUuid.getMostSignificantBits()));
		strbf.append("-");
		strbf.append(formatBits(vmUuid.getLeastSignificantBits()));
		return strbf.toString();		
	}
	
	@Override
	public Object convertHardwareProfileStringToIdentifier(final String hwProfile) {
		// The prefix is applied as a regex, and whitespace and dashes are also removed; at least
		// 20 characters must remain or substring throws. For example, "VMware-01 23 45 67 89 ab cd
		// ef-01 23 45 67 89 ab cd ef" becomes 01234567-89ab-cdef-0123-456789abcdef.
		String filteredHwProfile = hwProfile.replaceAll(getProfilePrefix(),"").replaceAll("[\\s\\-]","");

		StringBuffer uuidString = new StringBuffer();
		
		uuidString.append(filteredHwProfile.substring(0,8));
		uuidString.append("-");
		uuidString.append(filteredHwProfile.substring(8,12));
		uuidString.append("-");
		uuidString.append(filteredHwProfile.substring(12,16));		
		uuidString.append("-");
		uuidString.append(filteredHwProfile.substring(16,20));	
		uuidString.append("-");
		uuidString.append(filteredHwProfile.substring(20,filteredHwProfile.length()));
			
		return UUID.fromString(uuidString.toString());		
		
	}
		
}
