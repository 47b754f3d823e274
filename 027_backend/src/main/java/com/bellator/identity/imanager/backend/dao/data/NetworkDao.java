package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Network;

/**
 * The network data access object interface.
 */
public interface NetworkDao
    extends PolicyNodeDao<Network>, DirtyStatusDao
{
    // No operation.
}
