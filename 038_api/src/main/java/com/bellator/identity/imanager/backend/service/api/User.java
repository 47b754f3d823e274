package com.bellator.identity.imanager.backend.service.api;

import java.util.HashSet;
import java.util.Set;

import org.codehaus.xfire.aegis.type.java5.XmlElement;

/**
 * A user as the API sees it: name, e-mail, role, state flags, its domain's name and the names of
 * the user groups it belongs to. A null domain name means the default domain when the user is
 * added.
 */
public class User {

    public enum UserRole {
        USER,
        REPORT_ADMIN,
        POLICY_ADMIN,
        PORTAL_ADMIN,
    }

    private String name;
    private String email;
    private String domainName;
    /**
     * Has no default; the add is refused while it is null.
     */
    private UserRole role;
    /**
     * Defaults to true, so a user added without setting it is active; registered starts false.
     */
    private boolean active = true;
    private boolean registered = false;
    /**
     * Starts as an empty mutable set, so converters add group names straight to it.
     */
    private Set<String> groups = new HashSet<String>();

    @XmlElement(nillable=false, minOccurs="1")
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(final String domainName) {
        this.domainName = domainName;
    }

    public UserRole getRole() {
        return role;
    }

    public void setRole(final UserRole role) {
        this.role = role;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(final boolean registered) {
        this.registered = registered;
    }

    /**
     * Returns the held set itself, so callers that add names change this user.
     */
    public Set<String> getGroups() {
        return groups;
    }

    public void setGroups(final Set<String> groups) {
        this.groups = groups;
    }
}
