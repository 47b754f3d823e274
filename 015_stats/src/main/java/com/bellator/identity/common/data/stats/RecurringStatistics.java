/*
 * Lets a statistics record report and change whether it is the first record.
 */
package com.bellator.identity.common.data.stats;

public interface RecurringStatistics {

    boolean isFirstRecord();

    void setFirstRecord(boolean firstRecord);

}
