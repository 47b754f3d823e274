package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ReportApproverAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Defines the contract for a ReportApprover used to notify users when approval is required.
 */
@XmlJavaTypeAdapter(ReportApproverAdapter.class)
public interface ReportApprover extends AuditableDataObject {
    /**
     * Indicates an approver is primary.
     */
    public static final int PRIMARY = 0;
    
    /**
     * Indicates an approver is a delegate.
     */
    public static final int DELEGATE = 1;
    
    /**
     * @return Each domain member is one possible approver.
     */
    public DomainMember getDomainMember();
    
    /**
     * Each domain member is one possible approver.
     *
     * @param rg The domain member acting as approver.
     */
    public void setDomainMember(final DomainMember rg);
    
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
}
