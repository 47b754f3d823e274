/*
 * Describes a session record with an identifier, creation and last-access times, an expiry flag, a
 * principal and keyed attributes, each read and written through paired getter and setter methods.
 */
package com.bellator.identity.common.backend.security;

public interface Session {
    public Object getIdentifier();

    public void setIdentifier(Object id);

    public java.util.Date getCreationTime();

    public void setCreationTime(java.util.Date time);

    public java.util.Date getLastAccessTime();

    public void setLastAccessTime(java.util.Date time);

    public boolean isExpired();

    public void setExpired(boolean expired);

    public java.security.Principal getPrincipal();

    public void setPrincipal(java.security.Principal principal);

    public Object getAttribute(Object key);

    public void setAttribute(Object key, Object attribute);

}
