package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Key;

/**
 * The key data access object interface.
 */
public interface KeyDao
    extends DataObjectDao<Key>
{
    // No operation. All methods are defined by DataObjectDao.
}
