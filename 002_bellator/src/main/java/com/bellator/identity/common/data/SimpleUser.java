/*
 * Flat view of a user that adds a numeric uid and an active flag to SimpleDomainMember; JAXB maps
 * it through SimpleUserAdapter.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleUserAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Flat interface for a User.
 */
@XmlJavaTypeAdapter(SimpleUserAdapter.class)
public interface SimpleUser extends SimpleDomainMember {

    void setUid(int uid);

    int getUid();

    boolean isActive();

    void setActive(boolean active);
}
