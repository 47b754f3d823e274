package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.jaxb.adapters.NodeGroupAdapter;

import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * VmHosts host guest virtual machines imported from a {@link VirtualManagementSystem}.
 * 
 */
@XmlType(name="VmHostType")
public class VmHost extends AbstractSoftDeletableDataObject {
	
	private String name;
	private String vmId;
	/**
	 * Both references are transient. Equality uses getVirtualManagementSystemId and
	 * getMemberGroupId instead of the objects themselves.
	 */
	private transient VirtualManagementSystem virtualManagementSystem;
	private Date importTime;
	private transient NodeGroup memberGroup;
	private Map<String, String> hardwareInformation;
	
	/**
	 * Returns the current node group to which this host is a member.
	 * 
	 * @return the current node group to which this host is a member.
	 */
	@XmlJavaTypeAdapter(NodeGroupAdapter.class)
	public NodeGroup getMemberGroup() {
		return memberGroup;
	}

	@AffectsEquals @AffectsHashCode
	public Integer getMemberGroupId() {
		// Null when there is no group, so two hosts without a group compare equal on this value.
		return memberGroup != null ? memberGroup.getId() : null;
	}
	
	/**
	 * Sets the current node group to which this host is a member.
	 * 
	 * @param memberGroup the current node group to which this host is a member.
	 */
	public void setMemberGroup(NodeGroup memberGroup) {
		this.memberGroup = memberGroup;
	}

	/**
	 * Returns the last time this host was imported.
	 * 
	 * @return the last time this host was imported.
	 */
	@AffectsEquals @AffectsHashCode
	public Date getImportTime() {
		return importTime;
	}

	/**
	 * Sets the last time this host was imported.
	 * 
	 * @param importTime the last time this host was imported.
	 */
	public void setImportTime(Date importTime) {
		this.importTime = importTime;
	}

	/**
	 * Returns the virtual management system that imported this host.
	 * 
	 * @return the virtual management system that imported this host.
	 */
	public VirtualManagementSystem getVirtualManagementSystem() {
		return virtualManagementSystem;
	}
	
	/**
	 * Returns the identifier of the virtual management system that imported this host.
	 * 
	 * @return the identifier of the virtual management system that imported this host.
	 */
	@AffectsEquals @AffectsHashCode
	public Integer getVirtualManagementSystemId() {
		// Null when no system is set, as with getMemberGroupId.
		return virtualManagementSystem != null ? virtualManagementSystem.getId() : null;
	}
	
	/**
	 * Sets the virtual management system that imported this host.
	 * 
	 * @param vmms the virtual management system that imported this host.
	 */
	public void setVirtualManagementSystem(VirtualManagementSystem vmms) {
		this.virtualManagementSystem = vmms;
	}

	/**
	 * Returns the identifier of this host on the VMS.
	 * 
	 * @return the identifier of this host on the VMS.
	 */
	@AffectsEquals @AffectsHashCode
	public String getVmId() {
		return vmId;
	}

	/**
	 * Sets the identifier of this host on the VMS.
	 * 
	 * @param apiName the identifier of this host on the VMS.
	 */
	public void setVmId(String apiName) {
		this.vmId = apiName;
	}

	/**
	 * Returns the name of this host.
	 * 
	 * @return the name of this host.
	 */
	@AffectsEquals @AffectsHashCode
	public String getName() {
		return name;
	}

	/** 
	 * Sets the name for this host.
	 * 
	 * @param name the name for this host.
	 */
	public void setName(String name) {
		this.name = name;
	}

    @Override
    protected Object[] getAuditMessageValues() { return new Object[] { getName() }; }
	
	@Override
    public boolean equals(Object obj) {
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }
    
	@Override
    public int hashCode() {
        return ObjectUtil.hashCodeViaAnnotations(this);
    }

	/**
	 * Not annotated, so the hardware map is left out of equals and hashCode. The caller's map is
	 * stored as is, not copied.
	 */
	public Map<String, String> getHardwareInformation() {
		return hardwareInformation;
	}

	public void setHardwareInformation(Map<String, String> hardwareInformation) {
		this.hardwareInformation = hardwareInformation;
	}    
}
