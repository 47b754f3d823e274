package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import java.util.HashSet;
import java.util.Set;

/**
 * The Chained Event Listener Super class all Chained Event Listeners extend from.
 */
public abstract class AbstractChainedEventListener<T> {
	/**
	 * A HashSet, so listeners run in no fixed order, and one equal to an already registered
	 * listener is kept only once.
	 */
	private Set<T> chainedListeners = new HashSet<T>();
	
	public void addListener(T listener) {
		chainedListeners.add(listener);
	}
	
	protected Set<T> getListeners() {
		return chainedListeners;
	}

	public void removeListener(T listener) {
		chainedListeners.remove(listener);
	}
}
