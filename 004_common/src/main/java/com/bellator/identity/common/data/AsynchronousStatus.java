/*
 * Status of an asynchronous operation, with start, end and last-update times, a completion flag
 * and a captured error. NOT_RUNNING and RUNNING are the status codes 100 and 101.
 */
package com.bellator.identity.common.data;

import java.util.Date;

public interface AsynchronousStatus extends Status {
    static final int NOT_RUNNING = 100;
    static final int RUNNING = 101;

    Date getLastStatusUpdateTime();

    void setLastStatusUpdateTime(Date lastStatusUpdateTime);

    void updateLastStatusUpdateTime();

    Date getStartTime();

    void setStartTime(Date startTime);

    Date getEndTime();

    void setEndTime(Date endTime);

    boolean isComplete();

    void setComplete(boolean complete);

    Exception getError();

    void setError(Exception error);
}
