package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;

/**
 * A Chained post update event listener. This class will execute all registered post update listeners.
 */
public class ChainedPostUpdateListener extends AbstractChainedEventListener<PostUpdateEventListener> implements PostUpdateEventListener {
   /**
    * Execute all registered listeners when the onPostUpdate event is invoked on this event listener
    */
	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		// No order is guaranteed between listeners. If one throws, later ones never see this
		// update.
		for (PostUpdateEventListener listener: getListeners()) {
			listener.onPostUpdate(event);
		}
	}
}
