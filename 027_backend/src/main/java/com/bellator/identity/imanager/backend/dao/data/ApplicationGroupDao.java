package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.ApplicationGroup;

/**
 * Application group data access object interface class
 */
public interface ApplicationGroupDao<T extends ApplicationGroup> extends DataObjectDao<T>
{

}
