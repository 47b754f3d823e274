package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.ReportFilter;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Filter names may repeat, so getByName returns every match as a list.
 */
public interface ReportFilterDao extends DataObjectDao<ReportFilter> {

    /**
     * Finds report filter by name
     *
     * @param name filter name
     * @return filters with name, empty list if filters not found
     * @throws DataAccessException error
     */
    List<ReportFilter> getByName(String name) throws DataAccessException;
}
