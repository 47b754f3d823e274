/*
 * Holds a custom report's definition as the queries it runs, in list order, with the parameter
 * definitions the report accepts. Both fields stay null until set, and the getters return the
 * stored collections themselves.
 */
package com.bellator.identity.imanager.backend.dao.reporting;

import com.bellator.identity.common.data.CustomReportParameterDefinition;

import java.util.Collection;
import java.util.List;

public class CustomReportInformation {
    private List<CustomReportQueryInformation> queryInformation;
    private Collection<CustomReportParameterDefinition> parameters;

    public List<CustomReportQueryInformation> getQueryInformation() {
        return queryInformation;
    }

    public void setQueryInformation(List<CustomReportQueryInformation> queryInformation) {
        this.queryInformation = queryInformation;
    }

    public Collection<CustomReportParameterDefinition> getParameters() {
        return parameters;
    }

    public void setParameters(Collection<CustomReportParameterDefinition> parameters) {
        this.parameters = parameters;
    }
}
