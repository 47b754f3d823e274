/*
 * Lists two external connection kinds, each tagged with a fixed integer id, 0 and 1.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.annotations.EnumIntegerId;

public enum ExternalDeviceType {
    @EnumIntegerId(id=0)
    USB,
    @EnumIntegerId(id=1)
    FIREWIRE;
}
