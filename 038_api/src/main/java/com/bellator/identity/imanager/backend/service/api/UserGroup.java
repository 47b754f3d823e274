package com.bellator.identity.imanager.backend.service.api;

import java.util.HashSet;
import java.util.Set;

import org.codehaus.xfire.aegis.type.java5.XmlElement;

/**
 * A user group, its domain's name and the names of its members. A null domain name means the
 * default domain when the group is added; every member name must name an existing user.
 */
public class UserGroup {

    private String name;
    private String domainName;
    /**
     * Starts as an empty mutable set, so converters add user names straight to it.
     */
    private Set<String> users = new HashSet<String>();

    @XmlElement(nillable=false, minOccurs="1")
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(final String domainName) {
        this.domainName = domainName;
    }

    /**
     * Returns the held set itself, so callers that add names change this group.
     */
    public Set<String> getUsers() {
        return users;
    }

    public void setUsers(final Set<String> users) {
        this.users = users;
    }
}
