/*
 * Extends DefaultStatus with start and end times, a completion flag and an error for a
 * long-running operation. It also keeps a last-update timestamp. The setters for start time, end
 * time and error stamp that timestamp with the current time. setComplete and
 * setLastStatusUpdateTime leave it untouched.
 */
package com.bellator.identity.common.data;

import com.bellator.common.jaxb.adapters.ExceptionAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Abstract status of an asynchronous operation, tracking its start and end
 * times, completion and error.
 */
@XmlType(name = "AbstractAsynchronousStatus")
public abstract class AbstractAsynchronousStatus extends DefaultStatus implements AsynchronousStatus {

	/**
	 * Starts at construction time, so a status that has never been updated still reports when it
	 * was created.
	 */
	private Date lastStatusUpdateTime = new Date();
	private boolean complete;
	private Date startTime;
	private Date endTime;
 	private Exception error;

	@Override
	public boolean isComplete() {
  		return complete;
	}

	@Override
	public void setComplete(boolean complete) {
  		// Does not refresh lastStatusUpdateTime, so callers that mark completion without setting
  		// an end time keep the previous timestamp.
  		this.complete = complete;
	}

 	public AbstractAsynchronousStatus() {

	}

	public AbstractAsynchronousStatus(int status, String output, String trace) {
		super(status, output, trace);
	}

	public AbstractAsynchronousStatus(int status, String output) {
		super(status, output);
	}

	public AbstractAsynchronousStatus(int status) {
		super(status);
	}

	@Override
	public Date getEndTime() {
 		return endTime;
	}

	@Override
	public Date getStartTime() {
 		return startTime;
	}

	@Override
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
		updateLastStatusUpdateTime();
	}

	@Override
	public Date getLastStatusUpdateTime() {
		return lastStatusUpdateTime;
	}

	@Override
	public void setLastStatusUpdateTime(Date lastStatusUpdateTime) {
		// Assigns the value directly without restamping, which lets a stored timestamp be restored
		// as-is.
		this.lastStatusUpdateTime = lastStatusUpdateTime;
	}

	@Override
	public void setStartTime(Date startTime) {
  		this.startTime = startTime;
  		updateLastStatusUpdateTime();
	}

	@Override
	public void updateLastStatusUpdateTime() {
		lastStatusUpdateTime = new Date();
	}

	@Override
	@XmlJavaTypeAdapter(ExceptionAdapter.class)
	public Exception getError() {
		return (this.error);
	}

	@Override
	public void setError(Exception error) {
		this.error = error;
		updateLastStatusUpdateTime();
	}

}
