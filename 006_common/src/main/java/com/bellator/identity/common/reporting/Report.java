package com.bellator.identity.common.reporting;

import java.io.Serializable;
import java.util.Map;

/**
 * Generic interface for reports.
 */
public interface Report extends Serializable, Cloneable {

    /**
     * Clones this report
     * 
     * @return a clone of this object
     */
    public Report clone();

    /**
     * DefaultReport starts this at CONNECTION_RECORDS.
     */
    public ReportType getType();

    public void setType(ReportType type);

    /**
     * True if the runner should count the size of the result set.
     * 
     * @return true if the runner should count the size of the result set
     */
    public boolean isWantTotalCount();

    /**
     * Sets whether to count the size of the result set.
     * 
     * @param wantTotalCount whether to count the size of the result set
     */
    public void setWantTotalCount(boolean wantTotalCount);

    /**
     * Returns the parameters of this report
     * 
     * @return the parameters of this report
     */
    public ReportParameterGroup getParameters();

    /**
     * Sets the parameters of this report
     * 
     * @param parameters the parameters of this report
     */
    public void setParameters(ReportParameterGroup parameters);

    /**
     * Gets the sort parameters of this report
     * 
     * @return the sort parameters of this report
     */
    public ReportSortParameter[] getSortParameters();

    /**
     * Sets the sort parameters of this report
     * 
     * @param sortParameters the sort parameters of this report
     */
    public void setSortParameters(ReportSortParameter[] sortParameters);

    /**
     * Gets the number of the page that this report wants to view
     * 
     * @return the number of the page that this report wants to view
     */
    public int getPage();

    /**
     * Sets the number of the page that this report wants to view
     * 
     * @param page the number of the page that this report wants to view
     */
    public void setPage(int page);

    /**
     * Gets the size of the page that this report wants to view
     * 
     * @return the size of the page that this report wants to view
     */
    public int getPageSize();

    /**
     * Sets the size of the page that this report wants to view
     * 
     * @param pageSize the size of the page that this report wants to view
     */
    public void setPageSize(int pageSize);

    /**
     * The reports's name.
     * 
     * @return a human-readable name.
     */
    public String getName();
    
    /**
     * Sets the report's name
     * 
     * @param name the report's name
     */
    public void setName(String name);

    /**
     * Gets the id of this report.
     * 
     * @return the id of this report
     */
    public String getId();

    /**
     * Sets the id of this report.
     * 
     * @param id the id of this report
     */
    public void setId(String id);

    /**
     * The reports's description, can be null.
     * 
     * @return a human-readable description, can be null.
     */
    public String getDescription();

    /**
     * Sets the reports's description, can be null.
     * 
     * @param description a human-readable description, can be null.
     */
    public void setDescription(String description);

    /**
     * Gets the fields that should be shown in the result set of this report.
     * 
     * @return the fields that should be shown in the result set of this report
     */
    public ReportField[] getColumns();

    /**
     * Sets the fields that should be shown in the result set of this report.
     * 
     * @param columns the fields that should be shown in the result set of this report
     */
    public void setColumns(ReportField[] columns);

    /**
     * Gets the report's additional parameters.
     * 
     * @return the report's additional parameters
     */
    public Map<String, String> getAdditionalProperties();

    /**
     * Sets the report's additional parameters.
     * 
     * @param props the report's additional parameters
     */
    public void setAdditionalProperties(Map<String, String> props);

    /**
     * Gets whether or not the report can be modified.
     * 
     * @return whether or not the report can be modified
     */
    public boolean isImmutable();

    /**
     * Sets whether or not the report can be modified.
     * 
     * @param immutable whether or not the report can be modified
     */
    public void setImmutable(boolean immutable);

    /**
     * Another report this one takes its data from. DefaultReport clones it deeply and includes it
     * in equals and hashCode, so this forms a chain of reports.
     */
    public Report getDataSource();

    /**
     * May be null. DefaultReport clone keeps a null data source as null.
     */
    public void setDataSource(Report dataSource);

    /**
     * DefaultReport defaults this to true.
     */
    public boolean isRollupDataAllowed();

    public void setRollupDataAllowed(boolean allowed);

    /**
     * DefaultReport copies this as-is in clone and compares it in equals and hashCode.
     */
    public String getExternalSource();

    public void setExternalSource(String externalSource);
}
