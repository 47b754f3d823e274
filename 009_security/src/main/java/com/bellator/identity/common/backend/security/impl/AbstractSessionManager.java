/*
 * Keeps an in-memory map from session identifier to session, guarded by one lock object, while
 * subclasses supply the full session list through getSessionsImpl. Listing clears the map and
 * refills it from that list, so sessions added or removed directly only last until the next
 * listing call.
 */
package com.bellator.identity.common.backend.security.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.backend.security.Session;
import com.bellator.identity.common.backend.security.SessionException;
import com.bellator.identity.common.backend.security.SessionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSessionManager extends LoggingObject implements SessionManager {
    private Map<Object, Session> sessionMap;

    /**
     * Zero-length array used only as a monitor; every map access synchronizes on it because
     * HashMap is not thread-safe.
     */
    private byte[] sessionLock = new byte[0];

    public AbstractSessionManager() {
        sessionMap = new HashMap<Object, Session>();
    }

    public Collection<Session> getSessions() throws SessionException {
        synchronized (sessionLock) {
            sessionMap.clear();

            Collection<Session> currentSessions = getSessionsImpl();
            for (Session session : currentSessions) {
                sessionMap.put(session.getIdentifier(), session);
            }

            // The view is backed by the map, so later adds, removes or refreshes show through it,
            // and it must not be iterated while another thread changes the map.
            return Collections.unmodifiableCollection(sessionMap.values());
        }
    }

    abstract protected Collection<Session> getSessionsImpl() throws SessionException;

    public void addSession(Session s) {
        synchronized (sessionLock) {
            sessionMap.put(s.getIdentifier(), s);
        }
    }

    public void removeSession(Session s) {
        synchronized (sessionLock) {
            sessionMap.remove(s.getIdentifier());
        }
    }

    public Session getSession(Object id) throws SessionException {
        synchronized (sessionLock) {
            // An unknown identifier yields null rather than an exception.
            return sessionMap.get(id);
        }
    }
}
