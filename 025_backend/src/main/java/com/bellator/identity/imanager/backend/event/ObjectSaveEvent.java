package com.bellator.identity.imanager.backend.event;

import com.bellator.identity.imanager.backend.dao.event.AbstractDaoEvent;

/**
 * Published on the EventBus after a DAO has saved a data object; the payload is the saved object.
 */
public class ObjectSaveEvent extends AbstractDaoEvent<Object> {

	private static final long serialVersionUID = -8261432497712265305L;

	public ObjectSaveEvent(Object source, Object dataObject) {
		super(source, dataObject);
	}
}
