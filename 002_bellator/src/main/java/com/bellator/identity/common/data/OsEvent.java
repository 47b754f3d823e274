/*
 * Bean for one entry of an event log, filled one field at a time through setters; it has no
 * getters, and no value is checked.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of a machine's operating system event log, as its inspection report gives it.
 */
public class OsEvent extends AbstractObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * id and recordId are separate ints, both 0 until set.
	 */
	private int id;
	private int recordId;
	private String logName;
	private OsEventLevel level;
	private String sourceName;
	/**
	 * The Date is kept by reference, not copied.
	 */
	private Date time;
	private String message;

	public void setId(int id) {
		this.id = id;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public void setLevel(OsEventLevel level) {
		this.level = level;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
