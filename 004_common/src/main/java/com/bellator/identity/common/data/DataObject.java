/*
 * Contract for serializable, cloneable, comparable data objects with an int id and a system-object
 * flag. They keep transient values in a raw Map and hold update listeners. Values can be copied
 * from another DataObject, with or without the transient values.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Map;

public interface DataObject extends Serializable, Cloneable, Comparable {

	int getId();

	void setId(int id);

	boolean isSystemObject();

	void setSystemObject(boolean value);

	Object clone() throws CloneNotSupportedException;

	void setValues(DataObject object);

	void setValues(DataObject object, boolean includeTransient);

	void addDataObjectUpdateListener(DataObjectUpdateListener l);

	void fireDataObjectUpdateEvent();

	void removeDataObjectUpdateListener(DataObjectUpdateListener l);

	public Map getTransientValues();

	public void setTransientValues(Map values);

    void setLocalValues(DataObject object, boolean includeTransient);
	
}
