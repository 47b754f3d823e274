package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.event.DeleteEvent;
import org.hibernate.event.DeleteEventListener;

/**
 * A Chained Delete event listener. This class will execute all registered delete listeners.
 */
public class ChainedDeleteListener extends AbstractChainedEventListener<DeleteEventListener> implements DeleteEventListener {
   /**
    * Execute all registered listeners when the onDelete event is invoked on this event listener
    */
	@Override
	public void onDelete(DeleteEvent event) throws HibernateException {
		// Loop through all the listeners
		for (DeleteEventListener listener: getListeners()) {
			// Execute the listener with the event 
			listener.onDelete(event);
		}
	}
	
     /**
      * Execute all registered listeners when the onDelete event is invoked on this event listener
      */	
	@Override
	public void onDelete(DeleteEvent event, Set transientEntities)	throws HibernateException {
		// Loop through all the listeners 
		for (DeleteEventListener listener: getListeners()) {
			// Execute the listener with the event 
			listener.onDelete(event, transientEntities);
		}
	}
}
