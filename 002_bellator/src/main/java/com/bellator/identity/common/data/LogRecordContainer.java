/*
 * Wraps a list of LogRecord objects for JAXB as a logrecords element with one logrecord child per
 * entry, each converted by LogRecordAdapter. The constructor and setLogEntries both keep the given
 * list reference, so later changes to it are what gets marshalled.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.LogRecordAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name="LogRecordListType")
public class LogRecordContainer {
    private List<LogRecord> entries;

    public LogRecordContainer() {
    }

    public LogRecordContainer(List<LogRecord> entries) {
        setLogEntries(entries);
    }

    public void setLogEntries(List<LogRecord> entries) {
        this.entries = entries;
    }

    @XmlElementWrapper(name="logrecords")
    @XmlElement(name="logrecord")
    @XmlJavaTypeAdapter(LogRecordAdapter.class)
    public List<LogRecord> getLogEntries() {
        return entries;
    }
}
