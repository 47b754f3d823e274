/*
 * Lists client option flags, each owning one bit of an int mask, with a one-time flag and an
 * optional list of options it needs. getBitValue(true) folds in the bits of the required options
 * recursively. isSet, set and clear test, add and remove only the option's own bit. DEFAULT and
 * ALL_V1 own bit zero and carry only their requirement lists.
 */
package com.bellator.identity.common.data;

public enum IdentityOption {
    @Deprecated
    ALLOW_GLOBAL                (1, false, null),
    PROTECTION_ENABLED          (1 << 1, false, null),
    UDP_ENABLED                 (1 << 2, false, null),
    ALLOW_OVERRIDE              (1 << 3, false, null),
    CHALLENGE_RESPONSE          (1 << 4, false, null),
    HEALTH_PROTECTION_HIGH      (1 << 5, false, null),
    HEALTH_PROTECTION_MEDIUM    (1 << 6, false, null),
    HEALTH_PROTECTION_LOW       (1 << 7, false, null),
    /**
     * Bit 12 is declared ahead of bit 8 because an enum constant's arguments may only name
     * constants declared before it, and REPLAY_PROTECTION_ENABLED needs this one.
     */
    PROTOCOL_VERSION_2          (1 << 12, false, null),
    REPLAY_PROTECTION_ENABLED   (1 << 8, false,
                                 new IdentityOption[] {PROTOCOL_VERSION_2}
                                 ),
    DHCP_RELAY                  (1 << 9, false, null),
    TCP_ENABLED                 (1 << 10, false, null),
    ONLY_COLLECT_STATS_DURING_LOGINS(1 << 11, false, null),
    DEBUG_LOGGING_ENABLED       (1 << 13, false, null),
    DISPLAY_HEALTH_ICON         (1 << 14, false, null),
    CLEAR_CACHE                 (1 << 15, true, null),
    SOFTWARE_UPDATE             (1 << 16, false, null),
    AUTO_INSTALL                (1 << 17, false, new IdentityOption[]{SOFTWARE_UPDATE}),
    LOGIN_ROLLUP                (1 << 18, false, null),
    TRACEROUTE_ENABLED          (1 << 19, false, null),
    TRACEROUTE_RDNS_ENABLED     (1 << 20, false, null),
    EVENT_LOG_ENABLED           (1 << 21, false, null),
    MACHINE_GROUP_ON_UPDATE     (1 << 22, false, null),
    DEX_ENABLED                 (1 << 23, false, null),
    DEX_EMOJIS_ENABLED          (1 << 24, false, null),
    // Composite options: no bit of their own, only the bits of their requirements
    DEFAULT                     (0, false,
                                 new IdentityOption[] {
            PROTOCOL_VERSION_2, TCP_ENABLED}),
    ALL_V1                      (0, false,
                                 new IdentityOption[] {
            ALLOW_GLOBAL, PROTECTION_ENABLED, UDP_ENABLED, ALLOW_OVERRIDE,
            CHALLENGE_RESPONSE, DEBUG_LOGGING_ENABLED, DISPLAY_HEALTH_ICON,
            TCP_ENABLED});
    private final int           bitValue;
    private final boolean       isOneTime;
    private final IdentityOption[]       requires;

    IdentityOption(int bitValue, boolean isOneTime, IdentityOption[] requires) {
        this.bitValue = bitValue;
        this.isOneTime = isOneTime;
        this.requires = requires;
    }

    public IdentityOption[] getRequirements() {
        return requires;
    }

    public int getBitValue() {
        return getBitValue(false);
    }

    public boolean isOneTime() {
        return isOneTime;
    }

    /**
     * Recurses into each requirement; a requirement can only name an earlier constant, so the
     * recursion ends. For example, AUTO_INSTALL gives 1<<17 | 1<<16 = 196608, and DEFAULT gives
     * 4096 | 1024 = 5120.
     */
    public int getBitValue(boolean includeRequirements) {
        int bitValue = this.bitValue;
        if(includeRequirements && getRequirements() != null){
            for(IdentityOption option : getRequirements()){
                bitValue |= option.getBitValue(includeRequirements);
            }
        }
        
        return bitValue;
    }

    /**
     * Uses only the option's own bit, so for DEFAULT or ALL_V1 the mask is 0; this returns true
     * for any value, and set and clear return the value unchanged. For example,
     * PROTECTION_ENABLED.isSet(6) is true because 6 & 2 = 2.
     */
    public boolean isSet(int value) {
        return (value & this.getBitValue()) == this.getBitValue();
    }

    public int set(int value) {
        return value | this.getBitValue();
    }

    public int clear(int value) {
        return value & ~getBitValue();
    }
}
