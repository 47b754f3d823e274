/*
 * Four ways a page file can be managed, NONE among them.
 */
package com.bellator.identity.common.data.stats;

public enum PageFileManagementType {
    AUTOMATIC,
    SYSTEM,
    CUSTOM,
    NONE;
}
