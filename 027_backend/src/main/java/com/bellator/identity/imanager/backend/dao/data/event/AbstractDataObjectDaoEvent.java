/*
 * Generic DAO event that hands its source and data object straight to AbstractDaoEvent.
 */
package com.bellator.identity.imanager.backend.dao.data.event;

import com.bellator.identity.imanager.backend.dao.event.AbstractDaoEvent;

public class AbstractDataObjectDaoEvent<T>
		extends AbstractDaoEvent
{
		
	public AbstractDataObjectDaoEvent(Object source, T dataObj) {
		super(source, dataObj);
	}

}
