/*
 * Holds two persisted requirement flags, auto update and patches applied, plus a transient active
 * flag. The copy constructor and clone copy only the two requirement flags, so active always
 * starts false on a copy. equals and hashCode also use just those two flags, and equals accepts
 * any OsPatchHealthCheckComponent.
 */
package com.bellator.identity.common.data;

public class DefaultOsPatchHealthCheckComponent implements OsPatchHealthCheckComponent {
	private boolean autoUpdate; 
	private boolean patchesApplied;
	/**
	 * Runtime state only: this flag is not copied, compared or hashed.
	 */
	private transient boolean active;
	
	public DefaultOsPatchHealthCheckComponent() {
		// Passing null leaves both requirement flags false.
		this(null);
	}
	
	public DefaultOsPatchHealthCheckComponent(OsPatchHealthCheckComponent osPatchConfig) {
		if(osPatchConfig != null) {
			this.setAutoUpdateRequired(osPatchConfig.isAutoUpdateRequired());
			this.setPatchesAppliedRequired(osPatchConfig.isPatchesAppliedRequired());
		}
	}
	
	@Override
	public boolean isAutoUpdateRequired() {
		return autoUpdate;
	}

	@Override
	public void setAutoUpdateRequired(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	@Override
	public void setPatchesAppliedRequired(boolean patchesApplied) {
		this.patchesApplied = patchesApplied;
	}

	@Override
	public boolean isPatchesAppliedRequired() {
		return this.patchesApplied;
	}

	@Override
	public OsPatchHealthCheckComponent clone() {
		return new DefaultOsPatchHealthCheckComponent(this);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
	         return true;
	      } else if(!(obj instanceof OsPatchHealthCheckComponent)) {
	         return false;
	      } else {
	         return 
	        		 this.isAutoUpdateRequired() == ((OsPatchHealthCheckComponent)obj).isAutoUpdateRequired() &&
	        		 this.isPatchesAppliedRequired() == ((OsPatchHealthCheckComponent)obj).isPatchesAppliedRequired();
	      }
	}

	@Override
	public int hashCode() {
		// The hash mixes the runtime class's hash with a constant for each true flag; with both
		// flags false it is getClass().hashCode() ^ 0x3a676.
		return getClass().hashCode() ^ 0x3a676 ^ (isAutoUpdateRequired()?923923:0) ^ (isPatchesAppliedRequired()?234455:0);
	}
	
	public boolean isActive() {
		return this.active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	@Override
	public String toString() {
		return "DefaultOsPatchHealthCheckComponent: autoUpdate = " + this.autoUpdate +
				" patchesApplied = " + this.patchesApplied; 
	}
}
