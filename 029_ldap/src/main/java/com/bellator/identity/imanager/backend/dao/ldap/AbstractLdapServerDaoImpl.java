/*
 * Runs LDAP searches on a shared scheduled executor and tracks each one by a random UUID in a
 * static map of futures that every instance shares. searchAsynchronous submits a task that tries
 * each server URL in turn through the subclass's searchAsynchronousImpl, passing entries and
 * errors to a listener, and then registers the task's future. A reaping task starts when the map
 * goes from empty to non-empty; it drops finished entries every ten seconds and reschedules itself
 * while any remain. search builds on this by polling until the search is no longer active, then
 * returning the collected entries or throwing the recorded error. The executor must be set before
 * any search.
 */
package com.bellator.identity.imanager.backend.dao.ldap;

import com.bellator.common.logging.LoggingObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.naming.CommunicationException;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

public abstract class AbstractLdapServerDaoImpl extends LoggingObject implements LdapServerDao {

	/**
	 * Delay in ms between reaping passes over the active-search map; a pass schedules the next one
	 * only while entries remain.
	 */
	private static final long ASYNC_INACTIVE_THREAD_REAP_PERIOD = 10000;
	
	/**
	 * Polling interval in ms for search, so a synchronous search returns up to about half a second
	 * after its work ends.
	 */
	private static final long SYNCHRONOUS_SEARCH_SLEEP_TIME = 500;
	
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Static, so searches from every instance share one map, and all access synchronizes on the
	 * map itself. It maps a search ID to the future whose value is the completion time in ms.
	 */
	private static Map<UUID, Future<Long>> activeAsyncSearchMap = new HashMap<UUID, Future<Long>>();
	
	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}

	/**
	 * Schedules one reaping pass after the reap period. The pass removes futures that are done or
	 * cancelled and schedules another pass only if the map is still non-empty, so the chain stops
	 * once every search is reaped and searchAsynchronous starts it again.
	 */
	private void scheduleAsyncSearchReaping() {
		if(isDebugEnabled()) {
			debug("Scheduling async-search reaping check in " + AbstractLdapServerDaoImpl.ASYNC_INACTIVE_THREAD_REAP_PERIOD + " ms");
		}
		
		getScheduledExecutorService().schedule(new Runnable() {
			public void run() {
				if(isDebugEnabled()) {
					debug("Checking for expired async searched");
				}
				
				synchronized(activeAsyncSearchMap) {
					Iterator<UUID> keyIt = activeAsyncSearchMap.keySet().iterator();	
					
					UUID uuid = null;
					
					while(keyIt.hasNext()) {
						uuid = keyIt.next();
						
						final Future<Long> searchResult = activeAsyncSearchMap.get(uuid);
						
						boolean removeMapping = false;
						
						if(searchResult.isDone()) {
							if(isDebugEnabled()) {
								try {
									// The future's value is the completion time in ms, so get
									// returns at once here and the value is printed as a date.
									debug("LDAP search with ID " + uuid + " completed at " + new Date(searchResult.get()));
								} catch (InterruptedException e) {
									// must not have been that interesting
								} catch (ExecutionException e) {
									// must not have been that interesting
								}
							}
							
							removeMapping = true;
						} else if(searchResult.isCancelled()) {
							warn("LDAP search with ID " + uuid + " was cancelled.");
							
							removeMapping = true;
						}
						
						if(removeMapping) {
							if(isDebugEnabled()) {
								debug("Removing active mapping");
							}

							// Removal must go through the iterator; removing through the map
							// during iteration would throw ConcurrentModificationException.
							keyIt.remove();
						}
					}

					if(activeAsyncSearchMap.size() > 0) {
						scheduleAsyncSearchReaping();
					}
				}				
			}
		}, ASYNC_INACTIVE_THREAD_REAP_PERIOD, TimeUnit.MILLISECONDS);
	}
	
	public boolean isAsynchronousSearchActive(UUID searchIdentifier) throws DataAccessException {
		boolean active = false;
		
		synchronized(activeAsyncSearchMap) {
			// Returns false for an unknown or already reaped ID as well as for a finished search,
			// so callers cannot tell these cases apart.
			active = (activeAsyncSearchMap.get(searchIdentifier) != null && !activeAsyncSearchMap.get(searchIdentifier).isDone());
		}
		
		return active;
	}

	
	/**
	 * Blocks the caller by running searchAsynchronous with a collecting listener and polling every
	 * 500 ms until the search is no longer active.
	 */
	public Collection<Map<String,List>> search(URI[] serverUrls, String adminName, String adminPassword, String searchBase, String searchFilter, String[] returnedAtts, String[] binaryAtts, int pageSize)
			throws DataAccessException {
		
		if(isDebugEnabled()) {
			debug("Searching server.  Server = " + Arrays.toString(serverUrls) + ", admin = " + adminName + ", adminPassword = " + "********" + ", searchBase = " + searchBase + ", searchFilter = " + searchFilter + ", attr count = " + (returnedAtts != null ? returnedAtts.length : 0) + ", page size = " + pageSize);
		}
		
		final ListLdapServerListener listener = new ListLdapServerListener();
		// Search synchronously
		final UUID asyncSearchUuid = searchAsynchronous(serverUrls, adminName, adminPassword, searchBase, searchFilter, returnedAtts, binaryAtts, pageSize, listener);
		
		while(isAsynchronousSearchActive(asyncSearchUuid)) {
			try {
				Thread.sleep(SYNCHRONOUS_SEARCH_SLEEP_TIME);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and is recorded as the search error, so it is
				// thrown below even though the background search may still be running.
				listener.errorOccurred(new LdapServerErrorEvent(this, e));
				
				break;
			}
		}

		// If there was an error, throw it
		if(listener.getError() != null) {
			// A DataAccessException is rethrown as is; any other recorded error is wrapped in
			// DataAccessResourceFailureException.
			throw (listener.getError() instanceof DataAccessException ? (DataAccessException)listener.getError() : new DataAccessResourceFailureException("Error performing LDAP search", listener.getError()));
		}
		
		// Entries come back in the order the listener received them.
		return listener.getEntries();
	}


	/**
	 * Returns at once with a new random ID; the search runs on the executor and reports entries
	 * and errors only through searchListener.
	 */
	public UUID searchAsynchronous(final URI[] serverUrls, final String adminName, final String adminPassword, String searchBase, String searchFilter, String[] returnedAtts, String[] binaryAtts, final int pageSize, final LdapServerListener searchListener)
			throws DataAccessException {

		if(isDebugEnabled()) {
			debug("Searching server asynchronously.  Server(s) = " + Arrays.asList(serverUrls) + ", admin = " + adminName + ", adminPassword = " + "********" + ", searchBase = " + searchBase + ", searchFilter = " + searchFilter + ", attr count = " + (returnedAtts != null ? returnedAtts.length : 0) + ", page size = " + pageSize + ", listener = " + searchListener);
		}
		
		final UUID searchUUID = UUID.randomUUID();
		
		// Final copies, so the anonymous Callable can capture these parameters.
		final String finalSearchBase = searchBase;
		final String finalSearchFilter = searchFilter;
		final String[] finalReturnedAtts = returnedAtts;
		final String[] finalBinaryAtts = binaryAtts;
	
		Future<Long> searchComplete = getScheduledExecutorService().submit(new Callable<Long>() {
			public Long call() {
				try {
					// try each server in the list to see if we can successfully import from it
					for(int i = 0; i < serverUrls.length; i++) {
						try {
							searchAsynchronousImpl(serverUrls[i], adminName, adminPassword, finalSearchBase, finalSearchFilter, finalReturnedAtts, finalBinaryAtts, pageSize, searchListener);
							
							// we successfully imported so we don't need to do any more
							break;
						} catch(RuntimeException e) {
							warn("Error searching: " + serverUrls[i], e);

							if(e.getCause() != null) {
								if(e.getCause() instanceof CommunicationException) {
									warn("Communication error with URL: " + serverUrls[i] + ", Will try alternates if available");
									
									// if it's the last URL, then log it
									if(i == serverUrls.length - 1) {
										error("Failed to import from all servers");
										throw e;
									}
								} else {
									throw e;
								}
							}
						}
					}
				} catch(RuntimeException e) {
					// Rethrown failures reach the listener here rather than through the future, so
					// the future itself completes normally.
					searchListener.errorOccurred(new LdapServerErrorEvent(this, e));
				} finally {
					// the completion time is always reported, whatever was thrown
					return System.currentTimeMillis();
				}
			}
		});
		
		synchronized(activeAsyncSearchMap) {
			// The size is read before the put and under the same lock, so a new reaping chain
			// starts only when the map goes from empty to non-empty.
			int curActiveSearches = activeAsyncSearchMap.size();
			
			// Put the search into the active queue
			activeAsyncSearchMap.put(searchUUID, searchComplete);
			
			// If there were no threads active, then we need to schedule reaping of inactive threads
			if(curActiveSearches == 0) {
				scheduleAsyncSearchReaping();
			}
		}
		
		return searchUUID;
	}

	/**
	 * Searches a single server and passes each entry to searchListener. A RuntimeException caused
	 * by a CommunicationException makes the caller try the next URL.
	 */
	protected abstract void searchAsynchronousImpl(URI serverUrl, String adminName, String adminPassword, String searchBase, String searchFilter, String[] returnedAtts, String[] binaryAtts, int pageSize, LdapServerListener searchListener) throws DataAccessException;
	
	/**
	 * LDAP Server listener that stores returned values for easy retrieval
	 */
	private class ListLdapServerListener implements LdapServerListener {
		/**
		 * Holds only the latest error; a later errorOccurred call overwrites an earlier one.
		 */
		private Exception error = null;
		/**
		 * Filled on the executor thread and read by search's caller after polling ends.
		 */
		private List<Map<String,List>> entries = new ArrayList<Map<String,List>>();

		public void entryFound(LdapSearchEntryFoundEvent evt) {
			entries.add(evt.getEntry());
		}
		
		public void errorOccurred(LdapServerErrorEvent evt) {
			this.error = evt.getError();
		}

		public List<Map<String,List>> getEntries() {
			return entries;
		}


		public Exception getError() {
			return error;
		}
	}
}
