/*
 * Callback that receives a LogRecordGeneratedEvent when a log record is generated.
 */
package com.bellator.identity.common.data;

public interface LogRecordGeneratedListener {

    void logRecordGenerated(LogRecordGeneratedEvent e);

}
