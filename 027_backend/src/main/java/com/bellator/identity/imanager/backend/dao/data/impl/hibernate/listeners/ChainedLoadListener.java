package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import org.hibernate.HibernateException;
import org.hibernate.event.LoadEvent;
import org.hibernate.event.LoadEventListener;

/**
 * A Chained Load event listener. This class will execute all registered load listeners.
 */
public class ChainedLoadListener extends AbstractChainedEventListener<LoadEventListener> implements LoadEventListener {
   /**
    * Execute all registered listeners when the onLoad event is invoked on this event listener
    */
	@Override
	public void onLoad(LoadEvent event, LoadType loadType)	throws HibernateException {
		// Listeners run in set order, which is not fixed. An exception from one listener stops the
		// rest and reaches the caller.
		for (LoadEventListener listener: getListeners()) {
			listener.onLoad(event, loadType);
		}
	}
}
