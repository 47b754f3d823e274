package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultLogRecord;
import com.bellator.identity.common.data.LogRecord;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds LogRecord to DefaultLogRecord for JAXB. The same instance is returned both ways.
 */
public class LogRecordAdapter
	extends XmlAdapter<DefaultLogRecord, LogRecord> {

	@Override
	public LogRecord unmarshal(DefaultLogRecord val) throws Exception {
		return val;
	}

	@Override
	public DefaultLogRecord marshal(LogRecord val) throws Exception {
		// Other LogRecord implementations throw ClassCastException; null passes through.
		return (DefaultLogRecord) val;
	}

}
