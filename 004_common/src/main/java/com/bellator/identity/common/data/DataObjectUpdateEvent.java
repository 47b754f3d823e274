/*
 * Event carrying the DataObject that was updated as its source.
 */
package com.bellator.identity.common.data;

import java.util.EventObject;

public class DataObjectUpdateEvent extends EventObject {

	public DataObjectUpdateEvent(DataObject source) {
		super(source);
	}
}
