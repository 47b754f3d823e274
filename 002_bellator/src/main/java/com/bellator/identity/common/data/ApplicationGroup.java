package com.bellator.identity.common.data;

import java.util.Collection;

/**
 * Definition of the base interface an application group.
 */

public interface ApplicationGroup extends PolicyApplication {

    /**
     * Gets the applications that are members of this group. The cardinality of the returned collection is zero or more.
     *
     * @return The members
     */
    Collection<Application> getMembers();

    /**
     * Sets the applications that are members of this group.
     *
     * @param members The members
     */
    void setMembers(Collection<Application> members);
}
