package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Alert;
import com.bellator.identity.common.data.AlertCategory;
import com.bellator.identity.common.data.AlertType;
import com.bellator.identity.common.data.SortDirection;

import java.util.Collection;
import java.util.Date;

/**
 * The alert data access object interface.
 */
public interface AlertDao
    extends DataObjectDao<Alert>
{
    /**
     * Get and apply pagination offset and limit (maxResults).
     * 
     * @param startDate
     *            Start date, inclusive.
     * @param endDate
     *            End date, exclusive.
     * @param alertCategories
     *            Alert categories (or null).
     * @param alertTypes
     *            Alert types (or null).
     * @param searchText
     *            Search text or null to get all.
     * @param sortFields
     *            Field names to sort on
     * @param sortDirections
     *            Field sort directions
     * @param firstResult
     *            First result in sort order
     * @param maxResults
     *            Maximum total results
     * @return Set of alerts
     */
    public Collection<Alert> get( Date startDate, Date endDate, AlertCategory[] alertCategories, AlertType[] alertTypes, String searchText, String[] sortFields,
                                  SortDirection[] sortDirections, int firstResult, int maxResults );

    /**
     * Get the alert count.
     * 
     * @param startDate
     *            Start date, inclusive.
     * @param endDate
     *            End date, exclusive.
     * @param alertCategories
     *            Alert categories (or null).
     * @param alertTypes
     *            Alert types (or null).
     * @param searchText
     *            Search text or null to get all.
     */
    public int count( Date startDate, Date endDate, AlertCategory[] alertCategories, AlertType[] alertTypes, String searchText );
}
