/*
 * Lists the six display protocols a display-protocol statistic can report.
 */
package com.bellator.identity.common.data.stats;

public enum DisplayProtocolType {
    PCOIP, NX, ICA, RDP, RFX, BLAST;
}
