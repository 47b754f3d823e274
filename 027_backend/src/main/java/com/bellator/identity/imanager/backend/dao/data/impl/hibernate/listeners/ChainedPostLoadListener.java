package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import org.hibernate.HibernateException;
import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PostLoadEventListener;

/**
 * A Chained post load event listener. This class will execute all registered post load listeners.
 */
public class ChainedPostLoadListener extends AbstractChainedEventListener<PostLoadEventListener> implements PostLoadEventListener {
   /**
    * Execute all registered listeners when the onPostLoad event is invoked on this event listener
    */
	@Override
	public void onPostLoad(PostLoadEvent event) throws HibernateException {
		// Every registered listener gets the same event, in no guaranteed order. A listener that
		// throws prevents the remaining ones from running.
		for (PostLoadEventListener listener: getListeners()) {
			listener.onPostLoad(event);
		}
	}
}
