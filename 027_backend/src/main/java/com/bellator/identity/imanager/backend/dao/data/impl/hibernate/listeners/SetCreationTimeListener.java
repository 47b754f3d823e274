package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.AuditableDataObject;

import java.util.Date;

import org.hibernate.HibernateException;
import org.hibernate.event.SaveOrUpdateEvent;
import org.hibernate.event.SaveOrUpdateEventListener;

/**
 * Event listener for saving (insert or update) events for AuditableDataObject
 * subclasses.
 * 
 * When no creation time is set yet, the timestamp is set.
 * 
 */
public class SetCreationTimeListener extends LoggingObject implements
		SaveOrUpdateEventListener {

	/**
	 * Runs on every save or update but only fills a null creation time, so re-saving an object
	 * never moves its timestamp. Objects that are not AuditableDataObject pass through unchanged.
	 */
	@Override
	public void onSaveOrUpdate(SaveOrUpdateEvent event)
			throws HibernateException {
		if (event.getObject() instanceof AuditableDataObject
				&& ((AuditableDataObject) event.getObject())
						.getCreationTime() == null) {
			if (isTraceEnabled())
				trace("Setting creation time for object type: " + event.getObject().getClass());
			((AuditableDataObject) event.getObject())
					.setCreationTime(new Date());
		}
	}
}
