/*
 * Carries one result from a system read to a listener: the object read, its parent, or an error
 * message and throwable. EventObject rejects a null source, and every other field starts null
 * until its setter runs, so listeners must expect nulls.
 */
package com.bellator.identity.imanager.backend.dao.vms;

import java.util.EventObject;

public class VirtualManagementSystemDataEvent extends EventObject {

	private Object parentObject;
	private Object dataObject;
	private String errorMessage;
	private Throwable error;

	public VirtualManagementSystemDataEvent(Object source) {
		super(source);
	}

	public Object getDataObject() {
		return dataObject;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setDataObject(Object dataObject) {
		this.dataObject = dataObject;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public Object getParentObject() {
		return parentObject;
	}

	public void setParentObject(Object parentObject) {
		this.parentObject = parentObject;
	}

}
