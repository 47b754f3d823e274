/*
 * Serializable base for GPU and NPU detail records, carrying an engine type label and a usage
 * figure; both are boxed and start unset.
 */
package com.bellator.identity.common.data.stats;

import java.io.Serializable;

/**
 * Base class for GPU/NPU details. 
 *
 */
public abstract class AbstractGpuNpuDetails implements Serializable 
{
	private String	engineType;
	private Float usage;

	public String getEngineType() { return engineType;	}
	public void setEngineType(String engineType) { this.engineType = engineType; }

	public Float getUsage() { return usage;	}
	public void setUsage(Float usage) { this.usage = usage; }

}
