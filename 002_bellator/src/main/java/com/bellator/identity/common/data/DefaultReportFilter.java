package com.bellator.identity.common.data;

import com.bellator.common.util.StringUtil;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * Default Implementation of {@link ReportFilter}
 */
@XmlType(name = "ReportFilterType")
public final class DefaultReportFilter extends AbstractAuditableDataObject implements ReportFilter {

    private String name;
    private String description;
    private String filter;
    private Date creationTime;

    /**
     * The default constructor.
     */
    public DefaultReportFilter() {
        // Passes null so a new filter goes through the same setup as a copy, creation time
        // included.
        this(null);
    }

    /**
     * Constructor that copies the provided filter
     *
     * @param filter The filter to copy from
     */
    public DefaultReportFilter(final ReportFilter filter) {
        super();
        // With null, the instanceof check in setValues fails, so name, description and filter stay
        // null.
        setValues(filter);
        // The creation time is stamped after copying and never taken from the source. A copy
        // therefore records when it was built, not when the source was.
        creationTime = new Date();
    }


    /**
     * Get the creation time of this report filter default impl.
     *
     * @return the creationTime value.
     */
    @Override
    public Date getCreationTime() {
        return creationTime;
    }

    /**
     * Set the creation time of this report filter default impl.
     *
     * @param creationTime the creationTime value to set.
     */
    @Override
    public void setCreationTime(final Date creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Get the description of this report filter default impl.
     *
     * @return the description value.
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Set the description of this report filter default impl.
     *
     * @param description the description value to set.
     */
    @Override
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Get the filter of this report filter default impl.
     *
     * @return the filter value.
     */
    @Override
    public String getFilter() {
        return filter;
    }

    /**
     * Set the filter of this report filter default impl.
     *
     * @param filter the filter value to set.
     */
    @Override
    public void setFilter(final String filter) {
        this.filter = filter;
    }

    /**
     * Get the name of this report filter default impl.
     *
     * @return the name value.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set the name of this report filter default impl.
     *
     * @param name the name value to set.
     */
    @Override
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReportFilter)) {
            return false;
        }
        final ReportFilter filter = (ReportFilter) obj;
        // Creation time is left out of equals and hashCode. A copy equals its source even though
        // their creation times differ.
        return super.equals(obj) && StringUtil.equals(getName(), filter.getName())
                && StringUtil.equals(getDescription(), filter.getDescription())
                && StringUtil.equals(getFilter(), filter.getFilter());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return super.hashCode() ^ (getName() != null ? getName().hashCode() : 0)
                ^ (getDescription() != null ? getDescription().hashCode() : 0)
                ^ (getFilter() != null ? getFilter().hashCode() : 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValues(final DataObject obj, final boolean resetOwnedObjects) {
        super.setValues(obj, resetOwnedObjects);
        if (obj instanceof ReportFilter) {
            final ReportFilter filter = (ReportFilter) obj;
            setName(filter.getName());
            setDescription(filter.getDescription());
            setFilter(filter.getFilter());
        }
    }

    @Override
    protected Object[] getAuditMessageValues() {
        // The audit values are name then description. The filter text is not included.
        return new Object[]{getName(), getDescription()};
    }
}
