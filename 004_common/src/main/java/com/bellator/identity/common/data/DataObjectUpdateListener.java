/*
 * Callback notified with a DataObjectUpdateEvent when a DataObject is updated.
 */
package com.bellator.identity.common.data;

import java.util.EventListener;

public interface DataObjectUpdateListener extends EventListener {

	public void dataObjectUpdated(DataObjectUpdateEvent event);
	
}
