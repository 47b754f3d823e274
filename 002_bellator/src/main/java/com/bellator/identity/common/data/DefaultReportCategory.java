package com.bellator.identity.common.data;

import com.bellator.common.util.StringUtil;

import javax.xml.bind.annotation.XmlType;

/**
 * Default Implementation of {@link ReportCategory}
 */
@XmlType(name = "ReportCategoryType")
public final class DefaultReportCategory extends AbstractAuditableDataObject implements ReportCategory {

    private String name;
    private String description;

    /**
     * The default constructor.
     */
    public DefaultReportCategory() {
        super();
    }

    /**
     * Constructor that copies the provided category
     *
     * @param category The category to copy from
     */
    public DefaultReportCategory(final ReportCategory category) {
        // All state, inherited and own, comes from setValues.
        setValues(category);
    }

    /**
     * Get the description of this report category default impl.
     *
     * @return the description value.
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Set the description of this report category default impl.
     *
     * @param description the description value to set.
     */
    @Override
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Get the name of this report category default impl.
     *
     * @return the name value.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set the name of this report category default impl.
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
        if (!(obj instanceof ReportCategory)) {
            return false;
        }
        final ReportCategory filter = (ReportCategory) obj;
        // Any ReportCategory implementation can compare equal. The inherited fields must match,
        // plus name and description, compared null-safely.
        return super.equals(obj) && StringUtil.equals(getName(), filter.getName())
                && StringUtil.equals(getDescription(), filter.getDescription());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // XOR of the inherited hash with the name and description hashes, with null counting as 0.
        return super.hashCode() ^ (getName() != null ? getName().hashCode() : 0)
                ^ (getDescription() != null ? getDescription().hashCode() : 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValues(final DataObject obj, final boolean resetOwnedObjects) {
        super.setValues(obj, resetOwnedObjects);
        // For null, or for an object that is not a ReportCategory, name and description are left
        // untouched.
        if (obj instanceof ReportCategory) {
            final ReportCategory filter = (ReportCategory) obj;
            setName(filter.getName());
            setDescription(filter.getDescription());
        }
    }

    @Override
    protected Object[] getAuditMessageValues() {
        // Only the name goes into the audit message.
        return new Object[]{getName()};
    }
}
