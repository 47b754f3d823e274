/*
 * Contract for a source of log records that keeps a set of LogRecordGeneratedListener instances
 * and accepts new records through logRecordGenerated.
 */
package com.bellator.identity.common.data;

import java.util.Set;

public interface LogRecordGenerator {

    void addLogRecordGeneratedListener(LogRecordGeneratedListener l);

    void removeLogRecordGeneratedListener(LogRecordGeneratedListener l);

    void setLogRecordGeneratedListeners(Set<LogRecordGeneratedListener> l);

    Set<LogRecordGeneratedListener> getLogRecordGeneratedListeners();

    void logRecordGenerated(LogRecord l);

}
