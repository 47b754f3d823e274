/*
 * Plain holder for one query string, its ordered parameter entries and a replaceExistingOrderBy
 * flag.
 */
package com.bellator.identity.imanager.backend.dao.reporting;

import java.util.List;

public class CustomReportQueryInformation {
    private String query;
    private List<CustomReportQueryParameterInformation> parameters;
    /**
     * Defaults to true, so the flag stays set when its setter is never called.
     */
    private boolean replaceExistingOrderBy = true;

    public boolean isReplaceExistingOrderBy() {
        return replaceExistingOrderBy;
    }

    public void setReplaceExistingOrderBy(boolean replaceExistingOrderBy) {
        this.replaceExistingOrderBy = replaceExistingOrderBy;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<CustomReportQueryParameterInformation> getParameters() {
        return parameters;
    }

    public void setParameters(List<CustomReportQueryParameterInformation> parameters) {
        this.parameters = parameters;
    }
}
