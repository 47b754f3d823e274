/*
 * Describes a trusted network on top of the soft-deletable base object. It holds a name and
 * description, high-availability, policy-active, logging, connection-tracking and inline flags,
 * the time of the last policy update, a two-bit rejects-logged mask and a dirty status id. Field
 * initializers turn on logging, connection tracking, inline and both inbound and outbound reject
 * logging for new instances. setValues copies all of this from any TrustedNetwork after the base
 * class copies its own fields, and gives the copy its own Date. Equality compares the base state
 * and every property, reading the rejects mask through its inbound and outbound flags.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TrustedNetworkType")
@XmlRootElement
public final class DefaultTrustedNetwork extends AbstractSoftDeletableDataObject implements TrustedNetwork {

    private String name;
    private String description;
    private boolean highAvailability;
    private boolean policyActive;
    private Date policyLastUpdate;
    /**
     * Bit 0 (value 1) marks inbound rejects and bit 1 (value 2) marks outbound rejects, so 3 means
     * both.
     */
    private int rejectsLogged = 3;  // inbound and outbound rejects logged by default
    private boolean loggingOn = true;       // logging on by default
    private boolean connectionsTracked = true;
    private boolean inline = true;  // inline by default
    private int dirtyStatusId;


    public DefaultTrustedNetwork(final TrustedNetwork tn) {
        super();
        setValues(tn);
    }

    public DefaultTrustedNetwork() {
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }



    public void setValues(final DataObject obj, final boolean resetOwnedObjects) {
            super.setValues(obj, resetOwnedObjects);
        if (obj instanceof TrustedNetwork) {
            setName(((TrustedNetwork)obj).getName());
            setDescription(((TrustedNetwork)obj).getDescription());
            setHighAvailability(((TrustedNetwork)obj).isHighAvailability());
            setPolicyActive(((TrustedNetwork)obj).isPolicyActive());
            // Wraps the source's time in a new Date, so later changes to the source's Date object
            // do not alter this one; null stays null.
            setPolicyLastUpdate(((TrustedNetwork)obj).getPolicyLastUpdate() != null ? new Date(((TrustedNetwork)obj).getPolicyLastUpdate().getTime()) : null);
            setLoggingOn(((TrustedNetwork)obj).isLoggingOn());
            // Only the inbound and outbound bits are transferred, each set or cleared on this
            // object's current mask; for example, a current 3 with a source mask of 1 becomes 3 |
            // 1 = 3, then 3 & ~2 = 1.
            setRejectsLoggedInbound(((TrustedNetwork)obj).isRejectsLoggedInbound());
            setRejectsLoggedOutbound(((TrustedNetwork)obj).isRejectsLoggedOutbound());
            setConnectionsTracked(((TrustedNetwork)obj).isConnectionsTracked());
            setInline(((TrustedNetwork)obj).isInline());
            setDirtyStatusId(((TrustedNetwork)obj).getDirtyStatusId());
        }
    }

    /**
     * Accepts any TrustedNetwork implementation and compares the rejects mask through its two
     * flags, not as a raw integer.
     */
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TrustedNetwork)) return false;
        
		TrustedNetwork tn = (TrustedNetwork) obj;
        return super.equals(obj)
                && StringUtil.equals(getName(), tn.getName())
                && StringUtil.equals(getDescription(), tn.getDescription())
                && isHighAvailability() == tn.isHighAvailability()
                && isPolicyActive() == tn.isPolicyActive()
                && ObjectUtil.equals(getPolicyLastUpdate(), tn.getPolicyLastUpdate())
                && isLoggingOn() == tn.isLoggingOn()
                && isRejectsLoggedInbound() == tn.isRejectsLoggedInbound()
                && isRejectsLoggedOutbound() == tn.isRejectsLoggedOutbound()
                && isConnectionsTracked() == tn.isConnectionsTracked()
                && isInline() == tn.isInline()
                && getDirtyStatusId() == tn.getDirtyStatusId();
    }


    /**
     * XORs the base hash with null-safe hashes of the strings and date, a fixed constant for each
     * flag that is true, the raw rejects mask and the dirty status id.
     */
    public int hashCode() {
        return super.hashCode() ^
                (getName() != null ? getName().hashCode() : 0) ^
                (getDescription() != null ? getDescription().hashCode() : 0) ^
                (isHighAvailability() ? 31337 : 0) ^
                (isPolicyActive() ? 64322 : 0) ^
                (getPolicyLastUpdate() != null ? getPolicyLastUpdate().hashCode() : 0) ^
                (isLoggingOn() ? 88565 : 0) ^
                getRejectsLogged() ^
                (isConnectionsTracked() ? 34223 : 0) ^
                (isInline() ? 32412 : 0) ^
                getDirtyStatusId();
    }

    public boolean isHighAvailability() {
        return highAvailability;
    }

    public void setHighAvailability(final boolean highAvailable) {
        this.highAvailability = highAvailable;
    }

    public boolean isPolicyActive() {
        return policyActive;
    }

    public void setPolicyActive(final boolean policyActive) {
        this.policyActive = policyActive;
    }

    /**
     * Returns the stored Date object itself, and the setter stores the caller's object; only
     * setValues makes a copy.
     */
    public Date getPolicyLastUpdate() {
        return policyLastUpdate;
    }
    
    public void setPolicyLastUpdate(final Date policyLastUpdate) {
        this.policyLastUpdate = policyLastUpdate;
    }

    public int getRejectsLogged() {
        return rejectsLogged;
    }

    /**
     * Replaces the whole mask at once, including any bits beyond the two flags.
     */
    public void setRejectsLogged(int reject) {
        this.rejectsLogged = reject;
    }

    public boolean isRejectsLoggedInbound() {
        return (rejectsLogged & 1) == 1;
    }

    public void setRejectsLoggedInbound(boolean loggedInbound) {
        // Sets or clears bit 0 and leaves the other bits alone; for example, 3 with false gives 3
        // & ~1 = 2.
        rejectsLogged =  loggedInbound ? rejectsLogged | 1 : rejectsLogged & ~1;
    }

    public boolean isRejectsLoggedOutbound() {
        return (rejectsLogged & 2) == 2;
    }

    public void setRejectsLoggedOutbound(boolean loggedOutbound) {
        // Same pattern for bit 1; for example, 1 with true gives 1 | 2 = 3.
        rejectsLogged =  loggedOutbound ? rejectsLogged | 2 : rejectsLogged & ~2;
    }

    public void setLoggingOn(boolean loggingOn) {
        this.loggingOn = loggingOn;
    }

    public boolean isLoggingOn(){
        return loggingOn;
    }

    public boolean isConnectionsTracked() {
        return connectionsTracked;
    }

    public void setConnectionsTracked(boolean tracked) {
        this.connectionsTracked = tracked;
    }

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public int getDirtyStatusId() {
        return dirtyStatusId;
    }

    public void setDirtyStatusId(int dirtyStatusId) {
        this.dirtyStatusId = dirtyStatusId;
    }

    /**
     * Lists the name, description, policy-active, inline and connection-tracking flags, then the
     * inbound and outbound reject flags, in that order, with the booleans autoboxed. A description
     * that StringUtil.defined rejects is replaced by Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE.
     */
    protected Object[] getAuditMessageValues()   {
        return new Object[] {
            this.getName(),
            StringUtil.defined(getDescription()) ? getDescription() : Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE,
            this.isPolicyActive(),
            this.isInline(),
            this.isConnectionsTracked(),
            this.isRejectsLoggedInbound(),
            this.isRejectsLoggedOutbound()
        };
    }
}
