/*
 * Holds one policy node's settings as plain mutable fields behind the PolicyNode getters and
 * setters, with a status bitmask and the iHostConfig integer read as flags. setValues copies
 * another node's properties into this one, building new ArrayList or HashSet containers for
 * non-null collections so the two nodes do not share those containers. equals and hashCode both
 * start from the superclass result and then cover the same 33 of the 36 fields here, leaving out
 * iHostConfig, traceroutePorts and collectorGroupId. Both read values through getters rather than
 * fields, so a subclass that overrides a getter changes how nodes compare and hash.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.net.CidrBlock;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB maps this class to the XML schema type PolicyNodeType; getNetworkTestServers further down
 * renames its list elements to networkTestServer.
 */
@XmlType(name = "PolicyNodeType")
public abstract class AbstractPolicyNode extends AbstractDomainMember implements PolicyNode
{
    /**
     * Starts at UNDEFINED rather than null because hashCode calls getType().hashCode() with no
     * null check; setType(null) would make hashCode throw a NullPointerException.
     */
    private PolicyNodeType type = PolicyNodeType.UNDEFINED;
    /**
     * Bitmask: bit 0x01 backs isEnabled and setEnabled, and subclasses can read or write other
     * bits through checkStatus and setStatusBit. setValues and equals treat the whole int as one
     * value.
     */
    private int status;
    private Integer hardwareMatchPercentage;
    private int numAutoDeleteDays;
    /**
     * Option flags read by IdentityOption.isSet through checkIHostConfig. setValues copies this
     * value, but equals and hashCode ignore it, so two nodes that differ only here compare equal.
     */
    private int iHostConfig = -1;
    private int driverStatisticsOptions;
    /**
     * Starts at -1, not 0, and is compared by equals and XORed into hashCode like the other int
     * fields.
     */
    private int iDriverUpdateInterval = -1;
    /**
     * setValues copies the source collection into a new ArrayList, so after a copy this field
     * holds an ArrayList whatever collection type the source used.
     */
    private Collection<CidrBlock> advancedWhitelist;
    private int priority;
    private VirtualManagementSystem virtualManagementSystem;
    private int cidRetentionPeriodDays;
    private int cidMaxUploadCount;
    /**
     * Exposed as the network test servers list; the getter and setter use that name rather than
     * the field name.
     */
    private List<String> networkServers;
    private List<String> userDocFolders;
    private List<String> userDocExtensions;
    private Integer statisticsCollectionInterval;
    private Integer statNumberOfProcesses;
    private boolean ignoreGlobalDriverChanges;
    /**
     * Unlike the other collections, setValues only replaces this field when the source's set is
     * non-null. A null source leaves the existing value in place. The field is not part of equals
     * or hashCode.
     */
    private Set<Integer> traceroutePorts;
    /**
     * Copied by setValues but left out of equals and hashCode.
     */
    private Integer collectorGroupId;
    private Integer optimizationProfileId;
    private Set<String> optimizationProfileExcludePaths;
    private Set<String> optimizationProfileExcludeProcs;
    private boolean optimizationProfileActivityLogging;
    private boolean optimizationProfileMemoryTrimming;
    private Set<String> optimizationProfileRaiseList;
    private Set<String> optimizationProfileLowerList;
    private Set<String> optimizationProfileTerminateList;
    private Set<String> eventLogLogs;
    private Set<String> eventLogLevels;
    private Set<String> eventLogIds;
    private Set<String> applicationProcessFilter;
    private Set<String> remotePortFilter;
    private Set<String> ipAddressFilter;
    private Set<String> subnetFilter;
    private Set<String> domainFilter;


	/**
	 * Builds a copy of an existing node by passing it to the one-argument setValues overload.
	 * Collections come out as fresh containers, while element objects are shared.
	 */
	protected AbstractPolicyNode( PolicyNode node )
	{
		setValues(node);
	}


	/**
	 * Leaves every field at its declared default: type UNDEFINED, iHostConfig and
	 * iDriverUpdateInterval -1, and all references null.
	 */
	protected AbstractPolicyNode()
	{
	}


    /**
     * Returns the stored set itself, not a copy, so changes the caller makes to it alter this
     * node's equals and hashCode results.
     */
    @Override
    public Set<String> getOptimizationProfileRaiseList()
    {
        return optimizationProfileRaiseList;
    }


    /**
     * Stores the caller's set by reference, as every setter here does. Only setValues makes its
     * own copies.
     */
    @Override
    public void setOptimizationProfileRaiseList( final Set<String> optimizationProfileRaiseList )
    {
        this.optimizationProfileRaiseList = optimizationProfileRaiseList;
    }


    @Override
    public Set<String> getOptimizationProfileLowerList()
    {
        return optimizationProfileLowerList;
    }


    @Override
    public void setOptimizationProfileLowerList( final Set<String> optimizationProfileLowerList )
    {
        this.optimizationProfileLowerList = optimizationProfileLowerList;
    }


    @Override
    public Set<String> getOptimizationProfileTerminateList()
    {
        return optimizationProfileTerminateList;
    }


    @Override
    public void setOptimizationProfileTerminateList( final Set<String> optimizationProfileTerminateList )
    {
        this.optimizationProfileTerminateList = optimizationProfileTerminateList;
    }


    @Override
    public Integer getOptimizationProfileId()
    {
        return optimizationProfileId;
    }


    @Override
    public void setOptimizationProfileId( Integer optimizationProfileId )
    {
        this.optimizationProfileId = optimizationProfileId;
    }


    @Override
    public Set<String> getOptimizationProfileExcludePaths()
    {
        return optimizationProfileExcludePaths;
    }


    @Override
    public void setOptimizationProfileExcludePaths( Set<String> optimizationProfileExcludePaths )
    {
        this.optimizationProfileExcludePaths = optimizationProfileExcludePaths;
    }


    @Override
    public Set<String> getOptimizationProfileExcludeProcs()
    {
        return optimizationProfileExcludeProcs;
    }


    @Override
    public void setOptimizationProfileExcludeProcs( Set<String> optimizationProfileExcludeProcs )
    {
        this.optimizationProfileExcludeProcs = optimizationProfileExcludeProcs;
    }


    @Override
    public boolean isOptimizationProfileActivityLogging()
    {
        return optimizationProfileActivityLogging;
    }


    @Override
    public void setOptimizationProfileActivityLogging( boolean optimizationProfileActivityLogging )
    {
        this.optimizationProfileActivityLogging = optimizationProfileActivityLogging;
    }


    @Override
    public boolean isOptimizationProfileMemoryTrimming()
    {
        return optimizationProfileMemoryTrimming;
    }


    @Override
    public void setOptimizationProfileMemoryTrimming( boolean optimizationProfileMemoryTrimming )
    {
        this.optimizationProfileMemoryTrimming = optimizationProfileMemoryTrimming;
    }


    @Override
    public Integer getCollectorGroupId()
    {
        return collectorGroupId;
    }


    @Override
    public void setCollectorGroupId( Integer collectorGroupId )
    {
        this.collectorGroupId = collectorGroupId;
    }


    /**
     * The returned set is the live field, and it plays no part in equality, so editing it never
     * changes equals or hashCode.
     */
    @Override
    public Set<Integer> getTraceroutePorts()
    {
        return traceroutePorts;
    }


    @Override
    public void setTraceroutePorts( Set<Integer> traceroutePorts )
    {
        this.traceroutePorts = traceroutePorts;
    }


    @Override
    public int getCidRetentionPeriodDays()
    {
        return cidRetentionPeriodDays;
    }


    @Override
    public void setCidRetentionPeriodDays( int cidRetentionPeriodDays )
    {
        this.cidRetentionPeriodDays = cidRetentionPeriodDays;
    }


    @Override
    public int getCidMaxUploadCount()
    {
        return cidMaxUploadCount;
    }


    @Override
    public void setCidMaxUploadCount( int cidMaxUploadCount )
    {
        this.cidMaxUploadCount = cidMaxUploadCount;
    }


    @Override
    public VirtualManagementSystem getVirtualManagementSystem()
    {
        return virtualManagementSystem;
    }


    @Override
    public void setVirtualManagementSystem( VirtualManagementSystem virtualManagementSystem )
    {
        this.virtualManagementSystem = virtualManagementSystem;
    }


    /**
     * Compared with == in equals and XORed as a raw int into hashCode.
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public int getDriverStatisticsOptions()
    {
        return driverStatisticsOptions;
    }


    @Override
    public void setDriverStatisticsOptions( int driverStatisticsOptions )
    {
        this.driverStatisticsOptions = driverStatisticsOptions;
    }


    /**
     * The default of -1 takes part in comparison, so a node built with the no-argument constructor
     * is not equal to one whose interval was set to 0.
     */
    @Override
    public int getIDriverUpdateInterval()
    {
        return iDriverUpdateInterval;
    }


    @Override
    public void setIDriverUpdateInterval( int driverUpdateInterval )
    {
        iDriverUpdateInterval = driverUpdateInterval;
    }


    /**
     * True only when every bit in statusBit is set. For example, status 0x05 with statusBit 0x05
     * gives true, while statusBit 0x03 gives false because 0x05 & 0x03 = 0x01. A statusBit of 0 is
     * always true.
     */
    protected boolean checkStatus( int statusBit )
    {
        return (status & statusBit) == statusBit;
    }


    /**
     * Changes only the bits in bitValue and leaves the others as they were. For example, status
     * 0x07 with bitValue 0x02 becomes 0x07 when doSet is true and 0x05 when it is false.
     */
    protected void setStatusBit( int bitValue, boolean doSet )
    {
        if( doSet )
        {
            status |= bitValue;
        }
        else
        {
            // Clears the bits by ANDing with the complement, so any bits of bitValue that were
            // already clear stay clear.
            status &= (~bitValue);
        }
    }


    @Override
    public Integer getHardwareMatchPercentage()
    {
        return hardwareMatchPercentage;
    }


    @Override
    public void setHardwareMatchPercentage( Integer hardwareMatchPercentage )
    {
        this.hardwareMatchPercentage = hardwareMatchPercentage;
    }


    /**
     * Checks against the PolicyNode interface rather than this class, so any implementation can
     * compare equal. The other side is read only through its getters.
     */
    @Override
	public boolean equals( Object obj )
	{
		// The identity check skips the long comparison chain when a node is compared with itself.
		if( obj == this )
			return true;

		// A null obj fails instanceof, so equals(null) returns false and no cast is attempted.
		if( obj instanceof PolicyNode == false )
			return false;

		PolicyNode polNode = (PolicyNode) obj;

		// The && chain stops at the first mismatch, with the superclass check first. type is
		// compared with == because it is an enum, and reference-valued properties go through
		// ObjectUtil.equals so both sides can be null. A field added here must also be added to
		// hashCode.
		return super.equals( obj ) &&
				StringUtil.equals( getName(), polNode.getName() ) &&
				getType() == polNode.getType() &&
                getDirtyStatusId() == polNode.getDirtyStatusId() &&
                (ObjectUtil.equals( getVirtualManagementSystem(), polNode.getVirtualManagementSystem()) ) &&
                (ObjectUtil.equals( getHardwareMatchPercentage(), polNode.getHardwareMatchPercentage()) ) &&
                getIDriverUpdateInterval() == polNode.getIDriverUpdateInterval() &&
                getNumAutoDeleteDays() == polNode.getNumAutoDeleteDays() &&
                getStatus() == polNode.getStatus() &&
                getPriority() == polNode.getPriority() &&
                (ObjectUtil.equals( getAdvancedWhitelist(), polNode.getAdvancedWhitelist() ) ) &&
				getDriverStatisticsOptions() == polNode.getDriverStatisticsOptions() &&
                getCidMaxUploadCount() == polNode.getCidMaxUploadCount() &&
                (ObjectUtil.equals( getNetworkTestServers(), polNode.getNetworkTestServers() ) ) &&
                (ObjectUtil.equals( getUserDocExtensions(), polNode.getUserDocExtensions() ) ) &&
                (ObjectUtil.equals( getUserDocFolders(), polNode.getUserDocFolders() ) ) &&
                getCidRetentionPeriodDays() == polNode.getCidRetentionPeriodDays() &&
				(ObjectUtil.equals( getStatisticsCollectionInterval(), polNode.getStatisticsCollectionInterval() ) ) &&
				(ObjectUtil.equals( getStatisticsNumberOfProcesses(), polNode.getStatisticsNumberOfProcesses() ) ) &&
				isIgnoreGlobalDriverChanges() == polNode.isIgnoreGlobalDriverChanges() &&
				(ObjectUtil.equals( getOptimizationProfileId(), polNode.getOptimizationProfileId() ) ) &&
				(ObjectUtil.equals(getOptimizationProfileExcludePaths(), polNode.getOptimizationProfileExcludePaths() ) ) &&
				(ObjectUtil.equals(getOptimizationProfileExcludeProcs(), polNode.getOptimizationProfileExcludeProcs() ) ) &&
                (ObjectUtil.equals( getOptimizationProfileRaiseList(), polNode.getOptimizationProfileRaiseList() ) ) &&
                (ObjectUtil.equals( getOptimizationProfileLowerList(), polNode.getOptimizationProfileLowerList() ) ) &&
                (ObjectUtil.equals( getOptimizationProfileTerminateList(), polNode.getOptimizationProfileTerminateList() ) ) &&
				isOptimizationProfileActivityLogging() == polNode.isOptimizationProfileActivityLogging() &&
				isOptimizationProfileMemoryTrimming() == polNode.isOptimizationProfileMemoryTrimming() &&
                (ObjectUtil.equals( getEventLogLogs(), polNode.getEventLogLogs() ) ) &&
                (ObjectUtil.equals( getEventLogLevels(), polNode.getEventLogLevels() ) ) &&
                (ObjectUtil.equals( getEventLogIds(), polNode.getEventLogIds() ) ) &&
				ObjectUtil.equals( getApplicationProcessFilter(), polNode.getApplicationProcessFilter() ) &&
				ObjectUtil.equals( getRemotePortFilter(), polNode.getRemotePortFilter() ) &&
				ObjectUtil.equals( getIPAddressFilter(), polNode.getIPAddressFilter() ) &&
				ObjectUtil.equals( getSubnetFilter(), polNode.getSubnetFilter() ) &&
				ObjectUtil.equals( getDomainFilter(), polNode.getDomainFilter() );
	}


	/**
	 * Returns UNDEFINED until setType or setValues assigns another value.
	 */
	@Override
	public PolicyNodeType getType()
	{
		return type;
	}

	@Override
	public void setType( PolicyNodeType type )
	{
		this.type = type;
	}

	@Override
	public int hashCode()
	{
        // XORs one value per compared field. Null references contribute 0, Integer values
        // contribute their own value, and booleans contribute fixed constants. XOR lets values
        // cancel: priority 5 and status 5 together add 5 ^ 5 = 0. ignoreGlobalDriverChanges
        // contributes a nonzero constant either way, while the two optimization-profile booleans
        // contribute 0 when false.
        int retVal = super.hashCode() ^
                     (getName() != null ? getName().hashCode() : 0) ^
                     getType().hashCode() ^
                     getDirtyStatusId() ^
                     getIDriverUpdateInterval() ^
                     getStatus() ^
                     getPriority() ^
                     getNumAutoDeleteDays() ^
                (getAdvancedWhitelist() != null ? getAdvancedWhitelist().hashCode() : 0 ) ^
                (getHardwareMatchPercentage() != null ? getHardwareMatchPercentage() : 0 ) ^
                (getVirtualManagementSystem() != null ? getVirtualManagementSystem().hashCode() : 0 ) ^
                getDriverStatisticsOptions() ^
                getCidMaxUploadCount() ^
                getCidRetentionPeriodDays() ^
                (getNetworkTestServers() != null ? getNetworkTestServers().hashCode() : 0 ) ^
                (getUserDocFolders() != null ? getUserDocFolders().hashCode() : 0 ) ^
                (getUserDocExtensions() != null ? getUserDocExtensions().hashCode() : 0 ) ^
                (getStatisticsCollectionInterval() != null ? getStatisticsCollectionInterval() : 0) ^
                (getStatisticsNumberOfProcesses() != null ? getStatisticsNumberOfProcesses() : 0) ^
                (isIgnoreGlobalDriverChanges() ? 0x05433e45 : 0x04a2466f) ^
                (getOptimizationProfileId() != null ? getOptimizationProfileId() : 0) ^
                (getOptimizationProfileExcludePaths() != null ? getOptimizationProfileExcludePaths().hashCode() : 0) ^
                (getOptimizationProfileExcludeProcs() != null ? getOptimizationProfileExcludeProcs().hashCode() : 0) ^
                (isOptimizationProfileActivityLogging() ?  0x14a325a4 : 0x0 ) ^
                (isOptimizationProfileMemoryTrimming() ?  0x39b24 : 0x0 ) ^
                (getOptimizationProfileRaiseList() != null ? getOptimizationProfileRaiseList().hashCode() : 0 ) ^
                (getOptimizationProfileLowerList() != null ? getOptimizationProfileLowerList().hashCode() : 0 ) ^
                (getOptimizationProfileTerminateList() != null ? getOptimizationProfileTerminateList().hashCode() : 0 ) ^
                (getEventLogLogs() != null ? getEventLogLogs().hashCode() : 0 ) ^
                (getEventLogLevels() != null ? getEventLogLevels().hashCode() : 0 ) ^
                (getEventLogIds() != null ? getEventLogIds().hashCode() : 0 ) ^
                (getApplicationProcessFilter() != null ? getApplicationProcessFilter().hashCode() : 0 ) ^
                (getRemotePortFilter() != null ? getRemotePortFilter().hashCode() : 0 ) ^
                (getIPAddressFilter() != null ? getIPAddressFilter().hashCode() : 0 ) ^
                (getSubnetFilter() != null ? getSubnetFilter().hashCode() : 0 ) ^
                (getDomainFilter() != null ? getDomainFilter().hashCode() : 0 )
                ;
        return retVal;
    }


    /**
     * Copies the superclass state first, then this class's properties, but only when the source is
     * a PolicyNode; for any other DataObject only the superclass part changes. resetOwnedObjects
     * is passed to the superclass only.
     */
    @Override
    public void setValues( DataObject node, boolean resetOwnedObjects )
    {
        super.setValues( node, resetOwnedObjects );

        // Each copy below reads the source through its getters, so a source that overrides a
        // getter is copied as that getter reports it.
        if( node instanceof PolicyNode )
        {
            setName( ((PolicyNode) node).getName() );
            setType( ((PolicyNode) node).getType() );
            setDirtyStatusId( ((PolicyNode) node).getDirtyStatusId() );
            // Copies the entire status bitmask, so the enabled bit and any subclass bits come
            // across together.
            setStatus( ((PolicyNode) node).getStatus() );
            setPriority( ((PolicyNode) node).getPriority() );
            // The VirtualManagementSystem object is shared by reference, not copied, so both nodes
            // point to the same instance.
            setVirtualManagementSystem( ((PolicyNode) node).getVirtualManagementSystem() );
            // The domain object type is copied even though this class does not compare it in
            // equals.
            setDomainObjectType( ((PolicyNode) node).getDomainObjectType() );
            setHardwareMatchPercentage( ((PolicyNode) node).getHardwareMatchPercentage() );
            // Copies the raw option flags, so the derived flag getters such as isAllowGlobal and
            // getProtocolVersion give the same answers on both nodes.
            setIHostConfig( ((PolicyNode) node).getIHostConfig() );
            setIDriverUpdateInterval( ((PolicyNode) node).getIDriverUpdateInterval() );
            setNumAutoDeleteDays( ((PolicyNode) node).getNumAutoDeleteDays() );
            setDriverStatisticsOptions( ((PolicyNode) node).getDriverStatisticsOptions() );
            // Null stays null, so ObjectUtil.equals still matches the two nodes. Non-null
            // collections are copied into a new list, so later edits to the source's container do
            // not reach this node.
            setAdvancedWhitelist( ((PolicyNode) node).getAdvancedWhitelist() == null ?
                                    null :
                                    new ArrayList<CidrBlock>( ((PolicyNode) node).getAdvancedWhitelist() ) );
            setCidRetentionPeriodDays( ((PolicyNode) node).getCidRetentionPeriodDays() );
            setCidMaxUploadCount( ((PolicyNode) node).getCidMaxUploadCount() );
            setNetworkTestServers( ((PolicyNode) node).getNetworkTestServers() == null ?
                                    null :
                                    new ArrayList<String>( ((PolicyNode) node).getNetworkTestServers() ) );
            setUserDocFolders( ((PolicyNode) node).getUserDocFolders() == null ?
                                    null :
                                    new ArrayList<String>( ((PolicyNode) node).getUserDocFolders() ) );
            setUserDocExtensions( ((PolicyNode) node).getUserDocExtensions() == null ?
                                    null :
                                    new ArrayList<String>( ((PolicyNode) node).getUserDocExtensions() ) );
            setIgnoreGlobalDriverChanges( ((PolicyNode) node).isIgnoreGlobalDriverChanges() );
            setStatisticsCollectionInterval( ((PolicyNode) node).getStatisticsCollectionInterval() );
            setStatisticsNumberOfProcesses( ((PolicyNode) node).getStatisticsNumberOfProcesses() );

            // Guarded with an if instead of the ternary used elsewhere, so a null source set keeps
            // this node's current traceroute ports rather than clearing them.
            if( ((PolicyNode) node).getTraceroutePorts() != null )
            {
                setTraceroutePorts( new HashSet<Integer>( ((PolicyNode) node).getTraceroutePorts() ) );
            }
            setCollectorGroupId( ((PolicyNode) node).getCollectorGroupId() );
            setOptimizationProfileId( ((PolicyNode) node).getOptimizationProfileId() );
            // Sets are copied into HashSet, which keeps set equality with the source but not any
            // iteration order the source's set may have had.
            setOptimizationProfileExcludePaths(
                        ((PolicyNode) node).getOptimizationProfileExcludePaths() == null ?
                                                    null : new HashSet<String>(((PolicyNode) node).getOptimizationProfileExcludePaths()) );
            setOptimizationProfileExcludeProcs(
                    ((PolicyNode) node).getOptimizationProfileExcludeProcs() == null ?
                            null : new HashSet<String>(((PolicyNode) node).getOptimizationProfileExcludeProcs()) );
            setOptimizationProfileActivityLogging( ((PolicyNode) node).isOptimizationProfileActivityLogging() );
            setOptimizationProfileMemoryTrimming( ((PolicyNode) node).isOptimizationProfileMemoryTrimming() );
            setOptimizationProfileRaiseList( ((PolicyNode) node).getOptimizationProfileRaiseList() == null ?
                                            null :
                                            new HashSet<String>(((PolicyNode) node).getOptimizationProfileRaiseList()) );
            setOptimizationProfileLowerList( ((PolicyNode) node).getOptimizationProfileLowerList() == null ?
                                            null :
                                            new HashSet<String>(((PolicyNode) node).getOptimizationProfileLowerList()) );
            setOptimizationProfileTerminateList( ((PolicyNode) node).getOptimizationProfileTerminateList() == null ?
                                            null :
                                            new HashSet<String>(((PolicyNode) node).getOptimizationProfileTerminateList()) );

            // The event-log and filter sets below follow the same pattern: null is copied as null
            // and a non-null set becomes a new HashSet.
            setEventLogLogs( ((PolicyNode) node).getEventLogLogs() == null ?
                             null :
                             new HashSet<String>(((PolicyNode) node).getEventLogLogs()) );
            setEventLogLevels( ((PolicyNode) node).getEventLogLevels() == null ?
                             null :
                             new HashSet<String>(((PolicyNode) node).getEventLogLevels()) );
            setEventLogIds( ((PolicyNode) node).getEventLogIds() == null ?
                             null :
                             new HashSet<String>(((PolicyNode) node).getEventLogIds()) );
            setApplicationProcessFilter( ((PolicyNode) node).getApplicationProcessFilter() == null ?
                             null :
                             new HashSet<String>(((PolicyNode) node).getApplicationProcessFilter()) );
            setRemotePortFilter( ((PolicyNode) node).getRemotePortFilter() == null ?
                             null :
                             new HashSet<String>(((PolicyNode) node).getRemotePortFilter()) );
            setIPAddressFilter( ((PolicyNode) node).getIPAddressFilter() == null ?
                             null :
                             new HashSet<String>(((PolicyNode) node).getIPAddressFilter()) );
            setSubnetFilter( ((PolicyNode) node).getSubnetFilter() == null ?
                             null :
                             new HashSet<String>(((PolicyNode) node).getSubnetFilter()) );
            setDomainFilter( ((PolicyNode) node).getDomainFilter() == null ?
                             null :
                             new HashSet<String>(((PolicyNode) node).getDomainFilter()) );
        }
    }


    @Override
    public int getStatus()
    {
        return status;
    }


    @Override
    public void setStatus( int status )
    {
        this.status = status;
    }


    /**
     * Enabled means bit 0x01 of status is set. For example, status 0x03 reads as enabled.
     */
    @Override
    public boolean isEnabled()
    {
        return checkStatus( 0x01 );
    }


    /**
     * Changes only bit 0x01 of status. For example, setEnabled(false) turns status 0x03 into 0x02
     * and keeps the other bits.
     */
    @Override
    public void setEnabled( boolean active )
    {
        setStatusBit( 0x01, active );
    }


    @Override
    public int getPriority()
    {
        return priority;
    }


    public void setPriority( int priority )
    {
        this.priority = priority;
    }


    /**
     * The identifier is the node name under another name, so setIdentifier changes the name, and
     * with it equals and hashCode.
     */
    @Override
    public String getIdentifier()
    {
        return getName();
    }


    @Override
    public void setIdentifier( String identifier )
    {
       setName( identifier );
    }


    @Override
	public Collection<CidrBlock> getAdvancedWhitelist()
	{
		return advancedWhitelist;
	}


    @Override
	public void setAdvancedWhitelist( Collection<CidrBlock> advancedWhitelist )
	{
		this.advancedWhitelist = advancedWhitelist;
	}

    @Override
    @AffectsEquals
    @AffectsHashCode
    public int getNumAutoDeleteDays() {
        return numAutoDeleteDays;
    }

    @Override
    @AffectsEquals
    @AffectsHashCode
    public void setNumAutoDeleteDays( int numAutoDeleteDays) {
        this.numAutoDeleteDays = numAutoDeleteDays;
    }

    /**
     * Raw option flags, starting at -1. The boolean getters below decode them through
     * IdentityOption and do not store separate state.
     */
    @Override
	public int getIHostConfig()
	{
		return iHostConfig;
	}


	@Override
	public void setIHostConfig( int ihostConfig )
	{
		iHostConfig = ihostConfig;
	}


	/**
	 * Passes the whole config integer to the option, which does the bit test. Each getter below
	 * differs only in the option it asks about.
	 */
	protected boolean checkIHostConfig( IdentityOption option )
	{
		return option.isSet( getIHostConfig() );
	}


	/**
	 * Reads the option from iHostConfig each time it is called; the only way to change it is
	 * setIHostConfig or setValues.
	 */
	public boolean isAllowGlobal()
	{
		return checkIHostConfig( IdentityOption.ALLOW_GLOBAL );
	}


	public boolean isAllowOverride()
	{
		return checkIHostConfig( IdentityOption.ALLOW_OVERRIDE );
	}


	public boolean isChallengeResponse()
	{
		return checkIHostConfig( IdentityOption.CHALLENGE_RESPONSE );
	}


	public boolean isProtectionEnabled()
	{
		return checkIHostConfig( IdentityOption.PROTECTION_ENABLED );
	}


	public boolean isUdpEnabled()
	{
		return checkIHostConfig( IdentityOption.UDP_ENABLED );
	}


    public boolean isReplayProtectionEnabled()
    {
        return checkIHostConfig( IdentityOption.REPLAY_PROTECTION_ENABLED );
    }


	/**
	 * Gives 2 when the PROTOCOL_VERSION_2 option is set and 1 otherwise; no other version numbers
	 * can come back.
	 */
	public int getProtocolVersion()
	{
	    return checkIHostConfig( IdentityOption.PROTOCOL_VERSION_2 ) ? 2 : 1;
	}


    /**
     * The getter carries the XML name, so JAXB writes each list entry as a networkTestServer
     * element.
     */
    @Override
    @XmlElement( name = "networkTestServer" )
    public List<String> getNetworkTestServers()
    {
        return networkServers;
    }


    /**
     * Stores the list by reference in the networkServers field. equals and hashCode see it through
     * getNetworkTestServers.
     */
    @Override
    public void setNetworkTestServers( List<String> servers )
    {
        this.networkServers = servers;
    }


    @AffectsEquals
    @AffectsHashCode
    @Override
    public List<String> getUserDocFolders()
    {
        return userDocFolders;
    }


    @Override
    public void setUserDocFolders( List<String> userDocFolders )
    {
        this.userDocFolders = userDocFolders;
    }


    @AffectsEquals
    @AffectsHashCode
    @Override
    public List<String> getUserDocExtensions()
    {
        return userDocExtensions;
    }


    @Override
    public void setUserDocExtensions( List<String> userDocExtensions )
    {
        this.userDocExtensions = userDocExtensions;
    }


    /**
     * In hashCode this boolean maps to one of two nonzero constants, so a false value still
     * changes the hash, unlike the optimization-profile booleans.
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public boolean isIgnoreGlobalDriverChanges()
    {
        return ignoreGlobalDriverChanges;
    }


    @Override
    public void setIgnoreGlobalDriverChanges( boolean ignoreGlobalDriverChanges )
    {
        this.ignoreGlobalDriverChanges = ignoreGlobalDriverChanges;
    }


    /**
     * Compared in equals through ObjectUtil.equals, and in hashCode the Integer's value is used
     * directly, with 0 when it is null.
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public Integer getStatisticsNumberOfProcesses()
    {
        return statNumberOfProcesses;
    }


    @Override
    public void setStatisticsNumberOfProcesses( Integer statNumberOfProcesses )
    {
        this.statNumberOfProcesses = statNumberOfProcesses;
    }


    @Override
    public Integer getStatisticsCollectionInterval()
    {
        return statisticsCollectionInterval;
    }


    @Override
    public void setStatisticsCollectionInterval(
        Integer statisticsCollectionInterval )
    {
        this.statisticsCollectionInterval = statisticsCollectionInterval;
    }


    @Override
    public Set<String> getEventLogLogs()
    {
        return eventLogLogs;
    }


    @Override
    public void setEventLogLogs( Set<String> eventLogLogs )
    {
        this.eventLogLogs = eventLogLogs;
    }


    @Override
    public Set<String> getEventLogLevels()
    {
        return eventLogLevels;
    }


    @Override
    public void setEventLogLevels( Set<String> eventLogLevels )
    {
        this.eventLogLevels = eventLogLevels;
    }


    @Override
    public Set<String> getEventLogIds()
    {
        return eventLogIds;
    }


    @Override
    public void setEventLogIds( Set<String> eventLogIds )
    {
        this.eventLogIds = eventLogIds;
    }


    @Override
    public Set<String> getApplicationProcessFilter()
    {
        return applicationProcessFilter;
    }


    @Override
    public void setApplicationProcessFilter( Set<String> applicationProcessFilter )
    {
        this.applicationProcessFilter = applicationProcessFilter;
    }


    @Override
    public Set<String> getRemotePortFilter()
    {
        return remotePortFilter;
    }


    @Override
    public void setRemotePortFilter( Set<String> remotePortFilter )
    {
        this.remotePortFilter = remotePortFilter;
    }


    /**
     * Like the other filter sets, equals compares it through ObjectUtil.equals, and hashCode uses
     * its hashCode or 0 when it is null.
     */
    @Override
    public Set<String> getIPAddressFilter()
    {
        return ipAddressFilter;
    }


    @Override
    public void setIPAddressFilter( Set<String> ipAddressFilter )
    {
        this.ipAddressFilter = ipAddressFilter;
    }


    @Override
    public Set<String> getSubnetFilter()
    {
        return subnetFilter;
    }


    @Override
    public void setSubnetFilter( Set<String> subnetFilter )
    {
        this.subnetFilter = subnetFilter;
    }


    @Override
    public Set<String> getDomainFilter()
    {
        return domainFilter;
    }


    /**
     * The last property copied by setValues; as with the other filters, setValues gives this node
     * its own HashSet, while this setter keeps the caller's set.
     */
    @Override
    public void setDomainFilter( Set<String> domainFilter )
    {
        this.domainFilter = domainFilter;
    }
}
