package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * Default Implementation of {@link ReportApproval}
 */
@XmlType(name = "ReportApprovalType")
public final class DefaultReportApproval extends AbstractAuditableDataObject implements ReportApproval {

    private User user;
    private Date approvalTime;
    private int level;
    private String note;
    /**
     * A new approval starts at 0, which getApprovalString reports as "Pending".
     */
    private int approvalStatus = 0;

    /**
     * The default constructor.
     */
    public DefaultReportApproval() {
        super();
    }

    /**
     * Constructor that copies the provided approval
     *
     * @param category The approval to copy from
     */
    public DefaultReportApproval(final ReportApproval category) {
        // All state, inherited and own, comes from setValues.
        setValues(category);
    }

    /**
     * Get the approval status of this report approval default impl.
     *
     * @return the approvalStatus value.
     */
    @Override
    public int getApprovalStatus() {
        return approvalStatus;
    }

    /**
     * Set the approval status of this report approval default impl.
     *
     * @param approvalStatus the approvalStatus value to set.
     */
    @Override
    public void setApprovalStatus(final int approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    /**
     * Get the approval time of this report approval default impl.
     *
     * @return the approvalTime value.
     */
    @Override
    public Date getApprovalTime() {
        return approvalTime;
    }

    /**
     * Set the approval time of this report approval default impl.
     *
     * @param approvalTime the approvalTime value to set.
     */
    @Override
    public void setApprovalTime(final Date approvalTime) {
        this.approvalTime = approvalTime;
    }

    /**
     * Get the note of this report approval default impl.
     *
     * @return the note value.
     */
    @Override
    public String getNote() {
        return note;
    }

    /**
     * Set the note of this report approval default impl.
     *
     * @param note the note value to set.
     */
    @Override
    public void setNote(final String note) {
        this.note = note;
    }

    /**
     * Get the user this report approval default impl.
     *
     * @return the user value.
     */
    @Override
    public User getUser() {
        return user;
    }

    /**
     * Set the user of this report approval default impl.
     *
     * @param user the user value to set.
     */
    @Override
    public void setUser(final User user) {
        this.user = user;
    }

    /**
     * Get the level of this report approval default impl.
     *
     * @return the level value.
     */
    @Override
    public int getLevel() {
        return level;
    }

    /**
     * Set the level of this report approval default impl.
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
        // Any ReportApproval implementation can compare equal. The inherited fields must match,
        // plus user, approval time, note, level and status. Object fields are compared
        // null-safely.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReportApproval)) {
            return false;
        }
        final ReportApproval filter = (ReportApproval) obj;
        return super.equals(obj) && ObjectUtil.equals(getUser(), filter.getUser())
                && ObjectUtil.equals(getApprovalTime(), filter.getApprovalTime())
                && StringUtil.equals(getNote(), filter.getNote())
                && getLevel() == filter.getLevel()
                && getApprovalStatus() == filter.getApprovalStatus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Level and status are XORed in as raw ints. Level 1 with status 1 therefore adds 0, the
        // same as level 0 with status 0.
        return super.hashCode() ^ (getUser() != null ? getUser().hashCode() : 0)
                ^ (getApprovalTime() != null ? getApprovalTime().hashCode() : 0)
                ^ (getNote() != null ? getNote().hashCode() : 0) ^ getLevel() ^ getApprovalStatus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValues(final DataObject obj, final boolean resetOwnedObjects) {
        super.setValues(obj, resetOwnedObjects);
        if (obj instanceof ReportApproval) {
            final ReportApproval filter = (ReportApproval) obj;
            // The user is cloned so this approval holds its own instance. If cloning throws
            // CloneNotSupportedException, setUser is never reached and the current user stays in
            // place.
            try {
                setUser(filter.getUser() != null ? (User) filter.getUser().clone() : null);
            } catch (CloneNotSupportedException e) {
                // Do nothing
            }
            // The approval time is stored as returned, without cloning here.
            setApprovalTime(filter.getApprovalTime());
            setNote(filter.getNote());
            setLevel(filter.getLevel());
            setApprovalStatus(filter.getApprovalStatus());
        }
    }

    /**
     * Status codes map as follows: 0 Pending, 1 Approved, 2 Rejected, 3 No Response. Any other
     * value yields null, and that null goes into the audit values unchanged.
     */
    private String getApprovalString() {
        switch (getApprovalStatus()) {
            case 0:
                return "Pending";
            case 1:
                return "Approved";
            case 2:
                return "Rejected";
            case 3:
                return "No Response";
            default:
                return null;
        }
    }

    @Override
    protected Object[] getAuditMessageValues() {
        // The audit values are, in order: the user name (or NA_VALUE when there is no user),
        // whether the level is 0 as a boolean, and the status text.
        return new Object[]{getUser() != null ? getUser().getName() : Strings.NA_VALUE,
                getLevel() == 0, getApprovalString()};
    }
}
