package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.ReportCategory;

import org.springframework.dao.DataAccessException;

/**
 * getByName returns a single category or null, whereas ReportFilterDao and RoleDao return lists.
 */
public interface ReportCategoryDao extends DataObjectDao<ReportCategory> {

    /**
     * Finds report category by name
     *
     * @param name category name
     * @return category or null
     * @throws DataAccessException error
     */
    ReportCategory getByName(String name) throws DataAccessException;
}
