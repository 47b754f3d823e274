package com.bellator.identity.imanager.backend.dao.reporting;

import com.bellator.identity.common.data.CustomReportParameterDefinition;

/**
 * One parameter of a custom report query, in the order its placeholder appears in the query.
 */
public class CustomReportQueryParameterInformation {
    private String name;
    /**
     * The java.sql.Types code the value is bound with; null when the template gives no native
     * type.
     */
    private Integer sqlType;
    /**
     * The report parameter whose value this query parameter takes; null when it is bound to none.
     */
    private CustomReportParameterDefinition boundTo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSqlType() {
        return sqlType;
    }

    public void setSqlType(Integer sqlType) {
        this.sqlType = sqlType;
    }

    public CustomReportParameterDefinition getBoundTo() {
        return boundTo;
    }

    public void setBoundTo(CustomReportParameterDefinition boundTo) {
        this.boundTo = boundTo;
    }
}
