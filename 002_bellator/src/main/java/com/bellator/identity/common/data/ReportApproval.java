package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ReportApprovalAdapter;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Defines the contract for a ReportApproval which allows the parameters of a user's
 * signing off on a report to be tracked.
 */
@XmlJavaTypeAdapter(ReportApprovalAdapter.class)
public interface ReportApproval extends AuditableDataObject {
    /**
     * Indicates that a user has neither approved nor explicitly rejected a report.
     */
    public static final int PENDING = 0;
    
    /**
     * Indicates that a user has approved a report.
     */
    public static final int APPROVED = 1;
    
    /**
     * Indicates that a user has explicitly rejected a report.
     */
    public static final int REJECTED = 2;
    
    /**
     * Indicates that no user has approved or rejected a report in the 'NoResponse' time period.
     */
    public static final int NO_RESPONSE = 3;
    
    /**
     * @return The user for whom this approval applies to. 
     */
    public User getUser();
    
    /**
     * Sets the user for whom this approval applies to. 
     *
     * @param user user for whom this approval applies to.
     */
    public void setUser(final User user);
    
    /**
     * The time the user approved (or rejected?) the notification.
     * 
     * @return The time the user approved (or rejected?) the notification.
     */
    public Date getApprovalTime();
    
    /**
     * Sets the time the user approved (or rejected?) the notification.
     * 
     * @param time the time the user approved (or rejected?) the notification.
     */
    public void setApprovalTime(final Date time);
    
    /**
     * The level of the group user.  The level value is used to track the escalation path.
     * 
     * <ul>
     * <li>0 - primary group members and users.</li>
     * <li>1 - delegate members and users for each primary member or user.</li>
     * </ul>
     *
     * @return level of the group user.
     */
    public int getLevel();
    
    /**
     * The level of the group user.  The level value is used to track the escalation path.
     *
     * @param level of the group user.
     */
    public void setLevel(final int level);
    
    /**
     * @return An optional note from the user approving the notification.
     */
    public String getNote();
    
    /**
     * Sets the note from the user approving the notification.
     *
     * @param note note from the user approving the notification.
     */
    public void setNote(final String note);
    
    /**
     * The approval status. Initially, after the approval is created, this status is <i>Pending</i>.
     * 
     * @return The approval status.
     */
    public int getApprovalStatus();
    
    /**
     * Sets the approval status. Initially, after the approval is created, this status is <i>Pending</i>.
     *
     * @param status The approval status.
     */
    public void setApprovalStatus(int status);
}
