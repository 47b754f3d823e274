/*
 * Byte-based total, average and peak memory statistic that can nest two further MemoryStatistics,
 * one for paged and one for non-paged pool memory; XML binding names it MemoryStatisticsType.
 */
package com.bellator.identity.common.data.stats;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MemoryStatisticsType")
public class MemoryStatistics extends AbstractByteTotalAveragePeakStatistics {

    private static final long serialVersionUID = -3715225089483177091L;

    /**
     * The nested pools are of this same type, so each may hold pools of its own; either is null
     * when not set.
     */
    private MemoryStatistics pagedPoolMemory;
    private MemoryStatistics nonPagedPoolmemory;

    public void setPagedPoolMemory(MemoryStatistics pagedPoolMemory) {
        this.pagedPoolMemory = pagedPoolMemory;
    }

    public MemoryStatistics getPagedPoolMemory() {
        return this.pagedPoolMemory;
    }

    public void setNonPagedPoolMemory(MemoryStatistics nonPagedPoolmemory) {
        this.nonPagedPoolmemory = nonPagedPoolmemory;
    }

    public MemoryStatistics getNonPagedPoolMemory() {
        return this.nonPagedPoolmemory;
    }

}
