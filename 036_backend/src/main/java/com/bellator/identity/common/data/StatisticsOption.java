/*
 * Gives each statistics kind its own bit, from bit 0 for USER_HELPER_PROCESS up to bit 19, and
 * tests a stored mask for that bit.
 */
package com.bellator.identity.common.data;

/**
 * Which kinds of statistics an agent collects, packed as bits of one int (the driver statistics
 * options of a portal, node or node group).
 */
public enum StatisticsOption {
    USER_HELPER_PROCESS                 (1),
    PER_PROCESS_NETWORK                 (1 << 1),
    PER_PROCESS_DISK                    (1 << 2),
    MONITOR_INFO                        (1 << 3),
    GPU_INFO                            (1 << 4),
    BROWSER_INFO                        (1 << 5),
    IE_BROWSER_INFO                     (1 << 6),
    CHROME_BROWSER_INFO                 (1 << 7),
    PER_PROCESS_GRAPHICS                (1 << 8),
    NON_RESPONDING_PROCESSES            (1 << 9),
    LOGIN_EVENT_BREAKDOWN               (1 << 10),
    PROCESS_NET_LATENCY                 (1 << 11),
    EDGE_BROWSER_INFO                   (1 << 12),
    MACHINE_HEALTH                      (1 << 13),
    LOGIN_EVENT_BREAKDOWN_MACHINE       (1 << 14),
    LOGIN_EVENT_BREAKDOWN_PROCESS       (1 << 15),
    LOGIN_EVENT_BREAKDOWN_USE_OS_LOG    (1 << 16),
    FOLDER_INFO                         (1 << 17),
    FOLDER_INFO_DESKTOP_ONLY            (1 << 18),
    FOLDER_INFO_PHYSICAL_DESKTOP_ONLY   (1 << 19);

    private final int bitValue;

    StatisticsOption(int bitValue) {
        this.bitValue = bitValue;
    }

    /**
     * Compares the masked value with bitValue itself rather than with zero; since each constant
     * holds a single bit this is plain membership, e.g. value 5 (binary 101) is set for
     * USER_HELPER_PROCESS (1) and PER_PROCESS_DISK (4) but not for PER_PROCESS_NETWORK, as 5 & 2
     * is 0.
     */
    public boolean isSet(int value) {
        return (value & bitValue) == bitValue;
    }
}
