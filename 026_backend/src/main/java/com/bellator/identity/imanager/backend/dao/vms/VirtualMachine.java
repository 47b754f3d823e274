/*
 * Data holder for a virtual machine: network identity, disks, resource pool and current host, boot
 * and power state, type, and CPU and memory figures. equals and hashCode delegate to ObjectUtil's
 * annotation-driven helpers. Among this class's getters, only memory, type, power state, last boot
 * time, disks, hostname and IP address carry @AffectsEquals and @AffectsHashCode; the CPU figures,
 * current host and resource pool carry neither.
 */
package com.bellator.identity.imanager.backend.dao.vms;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.VirtualDisk;
import com.bellator.identity.common.data.VmType;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;

/**
 * VirtualMachine information object
 */
public class VirtualMachine extends AbstractGroupableVirtualObject
{
    private String hostname;
    
    private InetAddress ipAddress;
    
    private Collection<VirtualDisk> disks;

    /**
     * A typed pool link kept alongside the inherited parent; the two are set independently of each
     * other.
     */
    private ResourcePool resourcePool;

    private Host currentHost;

    private Date lastBootTime;

    private boolean poweredOn;

    private VmType type;

    /**
     * The sizes and CPU figures are Integer wrappers, so unlike Host's primitives they can be
     * null.
     */
    private Integer memoryMb;
    
    private Integer numCpu;
    
    private Integer cpuCoreCount;

    private Integer cpuSpeedMhz;

    private String cpuModel;
    
    public Integer getCpuCoreCount() {
		return cpuCoreCount;
	}
    
	public void setCpuCoreCount(Integer cpuCoreCount) {
		this.cpuCoreCount = cpuCoreCount;
	}

	public String getCpuModel() {
		return cpuModel;
	}
	
	public void setCpuModel(String cpuModel) {
		this.cpuModel = cpuModel;
	}

	public Integer getNumCpu() {
		return numCpu;
	}

	public void setNumCpu(Integer numCpu) {
		this.numCpu = numCpu;
	}

	public Integer getCpuSpeedMhz() {
		return cpuSpeedMhz;
	}

	public void setCpuSpeedMhz(Integer cpuSpeedMhz) {
		this.cpuSpeedMhz = cpuSpeedMhz;
	}

	@AffectsEquals
    @AffectsHashCode
    public Integer getMemoryMb()
    {
        return memoryMb;
    }

    public void setMemoryMb(Integer memoryMb)
    {
        this.memoryMb = memoryMb;
    }

    @AffectsEquals
    @AffectsHashCode
    public VmType getType()
    {
        return type;
    }

    public void setType(VmType type)
    {
        this.type = type;
    }

    @AffectsEquals
    @AffectsHashCode
    public boolean isPoweredOn()
    {
        return poweredOn;
    }

    public void setPoweredOn(boolean poweredOn)
    {
        this.poweredOn = poweredOn;
    }

    @AffectsEquals
    @AffectsHashCode
    public Date getLastBootTime()
    {
        return lastBootTime;
    }

    public void setLastBootTime(Date lastBootTime)
    {
        this.lastBootTime = lastBootTime;
    }

    public Host getCurrentHost()
    {
        return currentHost;
    }

    public void setCurrentHost(Host currentHost)
    {
        this.currentHost = currentHost;
    }
    
    public ResourcePool getResourcePool()
    {
        return resourcePool;
    }
    
    public void setResourcePool(ResourcePool resourcePool)
    {
        this.resourcePool = resourcePool;
    }
    
    @AffectsEquals
    @AffectsHashCode
    public Collection<VirtualDisk> getDisks()
    {
        return disks;
    }
    
    public void setDisks(Collection<VirtualDisk> disks)
    {
        this.disks = disks;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getHostname()
    {
        return hostname;
    }

    public void setHostname(String hostname)
    {
        this.hostname = hostname;
    }
    
    @AffectsEquals
    @AffectsHashCode
    public InetAddress getIpAddress()
    {
    	return ipAddress;
    }
    
    public void setIpAddress(InetAddress ipAddress)
    {
    	this.ipAddress = ipAddress;
    }
    
    /**
     * Leaves out disks, type, memory, CPU figures, host and pool, so two VMs that print the same
     * can still differ.
     */
    @Override
    public String toString()
    {
        return "VirtualMachine: "
            + "Name = " + getName()
            + ", id = " + getId()
            + ", hostname = " + getHostname()
            + ", ip address = " + getIpAddress()
            + ", last-boot = " + getLastBootTime()
            + ", powered-on " + isPoweredOn();
    }
    
    /**
     * Paired with hashCode through the same annotation helpers, so a getter that affects one
     * should carry both annotations to keep equal objects hashing alike.
     */
    @Override
    public boolean equals(Object obj)
    {
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }
    
    @Override
    public int hashCode()
    {
        return ObjectUtil.hashCodeViaAnnotations(this);
    }
}
