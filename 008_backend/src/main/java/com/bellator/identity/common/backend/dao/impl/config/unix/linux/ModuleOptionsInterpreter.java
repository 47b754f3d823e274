/*
 * Derives an interface's negotiation mode and speed from its capabilities value and module options
 * string; the constants name the negotiation results.
 */
package com.bellator.identity.common.backend.dao.impl.config.unix.linux;

public interface ModuleOptionsInterpreter {
    
    public int NEGOTATION_AUTO_STATUS = 0;
    public int NEGOTATION_HALF_STATUS = 1;
    public int NEGOTATION_FULL_STATUS = 2;
    
    int getInterfaceNegotiationStatus(int capabilities, String moduleOptions);
    
    short getInterfaceSpeed(int capabilities, String moduleOptions);

}
