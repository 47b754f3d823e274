/*
 * Event carrying its source and the produced LogRecord, for delivery to LogRecordGeneratedListener
 * instances.
 */
package com.bellator.identity.common.data;

import java.util.EventObject;

public class LogRecordGeneratedEvent extends EventObject {

    private LogRecord logRecord;

    public LogRecordGeneratedEvent(Object source, LogRecord logRecord) {
        super(source);

        this.logRecord = logRecord;
    }

    public LogRecord getLogRecord() {
        return logRecord;
    }
}
