/*
 * Adds no members; a concrete total, average and peak statistic.
 */
package com.bellator.identity.common.data.stats;

@SuppressWarnings("serial")
public class GenericTotalAveragePeakStatistics extends AbstractTotalAveragePeakStatistics {

}
