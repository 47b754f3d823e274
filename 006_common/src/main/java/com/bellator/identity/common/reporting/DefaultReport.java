/*
 * Holds one report definition as a mutable bean: its identity, paging, filter parameters, sort
 * order, columns, extra properties, type and an optional nested report used as its data source.
 * clone builds a new instance field by field, copying the properties map and cloning the parameter
 * group and data source, while the column and sort arrays stay shared with the original. equals
 * and hashCode both read the same fifteen fields, so any field added later has to be added to
 * clone, equals and hashCode together.
 */
package com.bellator.identity.common.reporting;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DefaultReport implements Report {
    private static final long serialVersionUID = -8313178692373485674L;
    /**
     * Seed that every field's hash is XORed into, so a report with all fields null, zero or false
     * hashes to this value XOR the type's hash.
     */
    private static final int HASH_CODE_BASE = 235265;

    private Map<String, String> additionalProperties;
    private ReportField[] columns;
    private String description;
    private String id;
    private String name;
    private int page;
    private int pageSize;
    private ReportParameterGroup parameters;
    private ReportSortParameter[] sortParameters;
    private boolean wantTotalCount;
    private boolean immutable;
    /**
     * A nested report; clone, equals and hashCode all recurse into it, so a chain of data sources
     * is copied, compared and hashed down to its end.
     */
    private Report dataSource;
    private String externalSource;

    public String getExternalSource() {
        return externalSource;
    }

    public void setExternalSource(String externalSource) {
        this.externalSource = externalSource;
    }

    public Report getDataSource() {
        return dataSource;
    }

    public void setDataSource(Report dataSource) {
        this.dataSource = dataSource;
    }

    public boolean isRollupDataAllowed() {
        return rollupDataAllowed;
    }

    public void setRollupDataAllowed(boolean rollupDataAllowed) {
        this.rollupDataAllowed = rollupDataAllowed;
    }

    /**
     * Defaults to true, so a new report allows rollup until it is set false.
     */
    private boolean rollupDataAllowed = true;

    @Override
    public DefaultReport clone() {
        // Built with the constructor rather than super.clone(), so a field left out of the steps
        // below keeps its default value in the copy.
        DefaultReport newReport = new DefaultReport();
        newReport.setId(getId());
        newReport.setDescription(getDescription());
        newReport.setName(getName());
        newReport.setPage(getPage());
        newReport.setPageSize(getPageSize());
        newReport.setWantTotalCount(isWantTotalCount());
        newReport.setImmutable(isImmutable());
        // The map is copied into a new HashMap, so adding or removing entries on the clone leaves
        // the original untouched; a null map stays null.
        newReport.setAdditionalProperties(
                getAdditionalProperties() != null ? new HashMap<String, String>(getAdditionalProperties()) : null);
        // The array reference is shared, so replacing an element in one report's columns array is
        // seen by the other.
        newReport.setColumns(getColumns());
        // ReportParameterGroup.clone builds a new list and clones each Groupable in it, so
        // parameters edited on the copy do not reach the original.
        newReport.setParameters(getParameters() != null ? getParameters().clone() : null);
        newReport.setSortParameters(getSortParameters());
        // Copied explicitly because the new instance starts at CONNECTION_RECORDS, which would
        // otherwise replace the source's type.
        newReport.setType(getType());
        newReport.setDataSource(getDataSource() != null ? getDataSource().clone() : null);
        newReport.setRollupDataAllowed(isRollupDataAllowed());
        newReport.setExternalSource(getExternalSource());

        return newReport;
    }

    /**
     * Default report type; a report whose type is never set runs as CONNECTION_RECORDS.
     */
    private ReportType type = ReportType.CONNECTION_RECORDS;

    @Override
    public ReportType getType() {
        return type;
    }

    public void setType(ReportType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a null check.
        if (!(obj instanceof DefaultReport)) {
            return false;
        }
        DefaultReport othReport = (DefaultReport) obj;
        // Arrays.equals compares the sort and column arrays element by element, so two reports
        // holding separate arrays with equal elements still match.
        return ObjectUtil.equals(getId(), othReport.getId()) && ObjectUtil.equals(getName(), othReport.getName())
                && ObjectUtil.equals(getDescription(), othReport.getDescription())
                && getPage() == othReport.getPage() && getPageSize() == othReport.getPageSize()
                && ObjectUtil.equals(getParameters(), othReport.getParameters())
                && Arrays.equals(getSortParameters(), othReport.getSortParameters())
                && Arrays.equals(getColumns(), othReport.getColumns())
                && isWantTotalCount() == othReport.isWantTotalCount()
                && ObjectUtil.equals(getAdditionalProperties(), othReport.getAdditionalProperties())
                && ObjectUtil.equals(getExternalSource(), othReport.getExternalSource())
                && isImmutable() == othReport.isImmutable() && getType() == othReport.getType()
                && ObjectUtil.equals(getDataSource(), othReport.getDataSource())
                && isRollupDataAllowed() == othReport.isRollupDataAllowed();
    }

    @Override
    public int hashCode() {
        // XOR mixes the fields without regard to order and cancels equal terms: page 3 with
        // pageSize 5 gives 3 ^ 5 = 6, the same as page 5 with pageSize 3, and equals still tells
        // such reports apart field by field.
        return HASH_CODE_BASE ^ (StringUtil.defined(getId()) ? getId().hashCode() : 0)
                ^ (StringUtil.defined(getName()) ? getName().hashCode() : 0)
                ^ (StringUtil.defined(getDescription()) ? getDescription().hashCode() : 0)
                ^ getPage() ^ getPageSize() ^ (getParameters() != null ? getParameters().hashCode() : 0)
                ^ (getColumns() != null ? Arrays.hashCode(getColumns()) : 0)
                ^ (getSortParameters() != null ? Arrays.hashCode(getSortParameters()) : 0)
                ^ (isWantTotalCount() ? 823344 : 0) ^ (isImmutable() ? 9293 : 0)
                ^ (getExternalSource() != null ? getExternalSource().hashCode() : 0)
                ^ (getAdditionalProperties() != null ? getAdditionalProperties().hashCode() : 0)
                ^ (getType() != null ? getType().hashCode() : 0)
                ^ (getDataSource() != null ? getDataSource().hashCode() : 0)
                ^ (isRollupDataAllowed() ? 2592595 : 0);
    }

    public boolean isWantTotalCount() {
        return wantTotalCount;
    }

    public void setWantTotalCount(boolean wantTotalCount) {
        this.wantTotalCount = wantTotalCount;
    }

    public ReportParameterGroup getParameters() {
        return parameters;
    }

    public void setParameters(ReportParameterGroup parameters) {
        this.parameters = parameters;
    }

    public ReportSortParameter[] getSortParameters() {
        return sortParameters;
    }

    public void setSortParameters(ReportSortParameter[] sortParameters) {
        this.sortParameters = sortParameters;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ReportField[] getColumns() {
        return columns;
    }

    public void setColumns(ReportField[] columns) {
        this.columns = columns;
    }

    /**
     * Returns the stored map itself, so a caller changing it changes this report.
     */
    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(Map<String, String> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    /**
     * Only a flag; none of the setters in this class consult it.
     */
    public boolean isImmutable() {
        return immutable;
    }

    public void setImmutable(boolean immutable) {
        this.immutable = immutable;
    }

}
