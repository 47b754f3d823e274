package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import org.hibernate.HibernateException;
import org.hibernate.event.SaveOrUpdateEvent;
import org.hibernate.event.SaveOrUpdateEventListener;

/**
 * A Chained save or update event listener. This class will execute all registered save or update listeners.
 */
public class ChainedSaveOrUpdateListener extends AbstractChainedEventListener<SaveOrUpdateEventListener> implements SaveOrUpdateEventListener {

   /**
    * Execute all registered listeners when the onSaveOrUpdate event is invoked on this event listener
    */
	@Override
	public void onSaveOrUpdate(SaveOrUpdateEvent event)	throws HibernateException {
		// All listeners share one event object, so changes one makes to it are visible to those
		// after it. Order is not fixed.
		for (SaveOrUpdateEventListener listener: getListeners()) {
			listener.onSaveOrUpdate(event);
		}
	}
}
