/*
 * Adds no members to the total, average and peak base class.
 */
package com.bellator.identity.common.data.stats;

@SuppressWarnings("serial")
public class DisplayProtocolValueStatistics extends AbstractTotalAveragePeakStatistics {

}
