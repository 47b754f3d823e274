package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleUserAdapter;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This is a workaround class to contain the list of users.
 * This is required due to the JAXB reference restriction:
 *        <xs:element name="archive_users" type="xs:IDREF"/>.
 */
@XmlType(name = "SimpleUserListType")
public class SimpleUserContainer {
    private Collection<SimpleUser> users;

    /**
     * JAXB needs this no-arg constructor to unmarshal; users stays null until a setter runs.
     */
    public SimpleUserContainer() {
    }

    public SimpleUserContainer(Collection<SimpleUser> users) {
        setSimpleUsers(users);
    }

    /**
     * Keeps the caller's collection by reference, so later changes to it show up in what gets
     * marshalled.
     */
    public void setSimpleUsers(Collection<SimpleUser> users) {
        this.users = users;
    }

    @XmlElementWrapper(name="users")
    @XmlElement(name="user")
    @XmlJavaTypeAdapter(SimpleUserAdapter.class)
    public Collection<SimpleUser> getSimpleUsers() {
        return users;
    }
}
