package com.bellator.identity.common.data;

import com.bellator.identity.common.data.annotations.EnumIntegerId;

/**
 * Whether a printer is attached to the host or reached over the network; a host reports its
 * printers as local and network counts.
 */
public enum PrinterType {
    @EnumIntegerId(id=0)
    LOCAL,
    @EnumIntegerId(id=1)
    NETWORK;
}
