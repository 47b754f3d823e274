package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.ApplicationInstance;

/**
 * The application instance data access object interface.
 */
public interface ApplicationInstanceDao
    extends DataObjectDao<ApplicationInstance>
{
}
