package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Group;

import org.springframework.dao.DataAccessException;

/**
 * The group data access object interface.
 */
public interface GroupDao
    extends DomainMemberDao<Group>, DirtyStatusDao
{
    /**
     * Rebuilds the auto-groups.
     */
    public void rebuildAutoGroups()
        throws DataAccessException;
}
