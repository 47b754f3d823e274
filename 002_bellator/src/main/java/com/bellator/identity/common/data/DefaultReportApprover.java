package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Default Implementation of {@link ReportApprover}
 */
@XmlType(name = "ReportApproverType")
public final class DefaultReportApprover extends AbstractAuditableDataObject implements ReportApprover {

    /**
     * Holds either a user or a group. The XmlElements mapping on the getter lets JAXB bind it as
     * DefaultUser or DefaultGroup.
     */
    private DomainMember domainMember;
    private int level;

    /**
     * The default constructor.
     */
    public DefaultReportApprover() {
        super();
    }

    /**
     * Constructor that copies the provided approver
     *
     * @param category The approver to copy from
     */
    public DefaultReportApprover(final ReportApprover category) {
        // All state, inherited and own, comes from setValues.
        setValues(category);
    }

    /**
     * Get the domain member of this report approver default impl.
     *
     * @return the domainMember value.
     */
    @Override
    @XmlElements({@XmlElement(type = DefaultUser.class),
            @XmlElement(type = DefaultGroup.class)})
    public DomainMember getDomainMember() {
        return domainMember;
    }

    /**
     * Set the domain member of this report approver default impl.
     *
     * @param domainMember the domainMember value to set.
     */
    @Override
    public void setDomainMember(final DomainMember domainMember) {
        this.domainMember = domainMember;
    }

    /**
     * Get the level of this report approver default impl.
     *
     * @return the level value.
     */
    @Override
    public int getLevel() {
        return level;
    }

    /**
     * Set the level of this report approver default impl.
     *
     * @param level the level value to set.
     */
    @Override
    public void setLevel(final int level) {
        this.level = level;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReportApprover)) {
            return false;
        }
        final ReportApprover filter = (ReportApprover) obj;
        // Any ReportApprover implementation can compare equal. The inherited fields, the domain
        // member (null-safe) and the level must all match.
        return super.equals(obj) && ObjectUtil.equals(getDomainMember(), filter.getDomainMember())
                && getLevel() == filter.getLevel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The level is XORed in as a raw int, alongside the inherited hash and the member hash.
        return super.hashCode() ^ (getDomainMember() != null ? getDomainMember().hashCode() : 0)
                ^ getLevel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValues(final DataObject obj, final boolean resetOwnedObjects) {
        super.setValues(obj, resetOwnedObjects);
        if (obj instanceof ReportApprover) {
            final ReportApprover filter = (ReportApprover) obj;
            // The member is cloned so this approver holds its own instance. If cloning throws
            // CloneNotSupportedException, the current member is kept.
            try {
                setDomainMember(filter.getDomainMember() != null ? (DomainMember)filter.getDomainMember().clone() : null);
            } catch (CloneNotSupportedException e) {
                // Do nothing.
            }
            setLevel(filter.getLevel());
        }
    }

    @Override
    protected Object[] getAuditMessageValues() {
        // Anything that is not a Group gets the "User: " prefix, including a null member. A null
        // member therefore logs as "User: " followed by NA_VALUE. The second value is whether the
        // level is 0.
        return new Object[]{(getDomainMember() instanceof Group ? "Group: " : "User: ")
                + (getDomainMember() != null ? getDomainMember().getName() : Strings.NA_VALUE),
                getLevel() == 0};
    }
}
