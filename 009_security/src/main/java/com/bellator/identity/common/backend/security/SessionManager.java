/*
 * Lists, adds, removes and looks up sessions by identifier; only listing and lookup declare
 * session exceptions.
 */
package com.bellator.identity.common.backend.security;

import java.util.Collection;

public interface SessionManager {
    public Collection<Session> getSessions() throws SessionException;

    public void removeSession(Session s);

    public void addSession(Session s);

    public Session getSession(Object id) throws SessionException;

}
