/*
 * Data holder for a physical host's hardware details: vendor and model, CPU model, socket and core
 * counts, CPU speed in MHz and memory size in KB, each read and set through plain accessors.
 * Because it extends the groupable base, a host can carry a parent link.
 */
package com.bellator.identity.imanager.backend.dao.vms;

/**
 * Host information object
 */
public class Host extends AbstractGroupableVirtualObject
{
    private String vendor;

    private String model;
    
    /**
     * The numeric fields are primitives, so they read as 0 until set and are never null.
     */
    private int numberCpuSockets = 0;
    
    private int numberCpuCores = 0;
    
    private float cpuSpeedMhz = 0;
    
    private long memorySizeKb = 0;
    
    private String cpuModel;

	public String getCpuModel() {
		return cpuModel;
	}

	public void setCpuModel(String cpuModel) {
		this.cpuModel = cpuModel;
	}
	
    public String getVendor()
    {
        return vendor;
    }

    public void setVendor(String vendor)
    {
        this.vendor = vendor;
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

	public int getNumberCpuSockets() {
		return numberCpuSockets;
	}

	public void setNumberCpuSockets(int numberCpuSockets) {
		this.numberCpuSockets = numberCpuSockets;
	}

	public int getNumberCpuCores() {
		return numberCpuCores;
	}

	public void setNumberCpuCores(int numberCpuCores) {
		this.numberCpuCores = numberCpuCores;
	}

	public float getCpuSpeedMhz() {
		return cpuSpeedMhz;
	}

	public void setCpuSpeedMhz(float cpuSpeedMhz) {
		this.cpuSpeedMhz = cpuSpeedMhz;
	}

	public long getMemorySizeKb() {
		return memorySizeKb;
	}

	public void setMemorySizeKb(long memorySizeKb) {
		this.memorySizeKb = memorySizeKb;
	}
}
