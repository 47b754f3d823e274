package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents the settings required to query a virtualization management system.
 */
@XmlType(name="VirtualManagementSystemType")
public class VirtualManagementSystem extends AbstractAuditableDataObject implements SoftDeletableDataObject, Dirty {
	
	private String name;
	private String ipHostname;
	private VirtualManagementSystemType type;
	private Date deleteTime;
	private String administratorName;
	/**
	 * Marked transient, so Java serialization skips the password, yet its getter is annotated and
	 * still takes part in equals and hashCode.
	 */
	private transient String administratorPassword;
	private Integer port;
	private Boolean encrypted;
	private Date lastImportTime;
	private String lastImportStatus;
	private int dirtyStatusId;
	/**
	 * Both job references are transient, so Java serialization drops them, yet their getters still
	 * take part in equals and hashCode.
	 */
	private transient StorableJob importScheduleJob;
	private transient StorableJob hostStatImportJob;
	/** Controls the statistics interval when querying statistics from a VMS. */
	private int statisticsInterval = 5;
	private String virtualMachineStatPattern;
	private String hostStatPattern;
	private String datastoreStatPattern;
	/** Comma-separated globs of VM names the import leaves out. */
	private String virtualMachineIgnorePatterns;
	/** Whether an import removes the machines the VMS no longer reports. */
	private boolean deleteMissing;
	
	public VirtualManagementSystem() {
		super();
	}
	
	/**
	 * Copy constructor: the superclass copies its own state first, then setValues copies the
	 * fields declared here.
	 */
	public VirtualManagementSystem(VirtualManagementSystem vms) {
		super(vms);
		
		setValues(vms);
	}
	
	/**
	 * Copies every field from vms into this object; vms must not be null, or the first getter call
	 * throws NullPointerException.
	 */
	public void setValues(VirtualManagementSystem vms) {
		// Runs first so the inherited fields are set before this class's own fields.
		super.setValues(vms);
		
		setName(vms.getName());
		setIpHostname(vms.getIpHostname());
		setType(vms.getType());
		// Dates are mutable, so each one is rebuilt from its millisecond value; a later change to
		// the source's Date then leaves this copy alone. A null stays null.
		setDeleteTime(vms.getDeleteTime() != null ? new Date(vms.getDeleteTime().getTime()) : null);
		setAdministratorName(vms.getAdministratorName());
		setAdministratorPassword(vms.getAdministratorPassword());
		setPort(vms.getPort());
		setEncrypted(vms.isEncrypted());
		setLastImportTime(vms.getLastImportTime() != null ? new Date(vms.getLastImportTime().getTime()) : null);
		setLastImportStatus(vms.getLastImportStatus());
		setDirtyStatusId(vms.getDirtyStatusId());
		// Each job is rebuilt as a new DefaultStorableJob built from the source job instead of
		// sharing the reference; a null job stays null.
		setImportScheduleJob(vms.getImportScheduleJob() != null ? new DefaultStorableJob(vms.getImportScheduleJob()) : null);
		setHostStatImportJob(vms.getHostStatImportJob() != null ? new DefaultStorableJob(vms.getHostStatImportJob()) : null);
		setVirtualMachineStatPattern(vms.getVirtualMachineStatPattern());
		setHostStatPattern(vms.getHostStatPattern());
		setDatastoreStatPattern(vms.getDatastoreStatPattern());
		setVirtualMachineIgnorePatterns(vms.getVirtualMachineIgnorePatterns());
		setDeleteMissing(vms.isDeleteMissing());
	}

	@AffectsEquals @AffectsHashCode
	public String getVirtualMachineStatPattern() {
		return virtualMachineStatPattern;
	}

	public void setVirtualMachineStatPattern(String virtualMachineStatPattern) {
		this.virtualMachineStatPattern = virtualMachineStatPattern;
	}

	@AffectsEquals @AffectsHashCode
	public String getHostStatPattern() {
		return hostStatPattern;
	}

	public void setHostStatPattern(String hostStatPattern) {
		this.hostStatPattern = hostStatPattern;
	}

	@AffectsEquals @AffectsHashCode
	public String getDatastoreStatPattern() {
		return datastoreStatPattern;
	}

	public void setDatastoreStatPattern(String datastoreStatPattern) {
		this.datastoreStatPattern = datastoreStatPattern;
	}

	@AffectsEquals @AffectsHashCode
	public String getVirtualMachineIgnorePatterns() {
		return virtualMachineIgnorePatterns;
	}

	public void setVirtualMachineIgnorePatterns(String virtualMachineIgnorePatterns) {
		this.virtualMachineIgnorePatterns = virtualMachineIgnorePatterns;
	}

	@AffectsEquals @AffectsHashCode
	public boolean isDeleteMissing() {
		return deleteMissing;
	}

	public void setDeleteMissing(boolean deleteMissing) {
		this.deleteMissing = deleteMissing;
	}

	@Override
	@AffectsEquals @AffectsHashCode
	public Date getDeleteTime() {
		return deleteTime;
	}

	@Override
	public void setDeleteTime(Date deleteTime) {
		this.deleteTime = deleteTime;
	}

	@AffectsEquals @AffectsHashCode
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@AffectsEquals @AffectsHashCode
	public String getIpHostname() {
		return ipHostname;
	}

	public void setIpHostname(String ipHostname) {
		this.ipHostname = ipHostname;
	}

	@AffectsEquals @AffectsHashCode
	public VirtualManagementSystemType getType() {
		return type;
	}

	public void setType(VirtualManagementSystemType type) {
		this.type = type;
	}

	@AffectsEquals @AffectsHashCode
	public String getAdministratorName() {
		return administratorName;
	}

	public void setAdministratorName(String administratorName) {
		this.administratorName = administratorName;
	}

	@AffectsEquals @AffectsHashCode
	public String getAdministratorPassword() {
		return administratorPassword;
	}

	public void setAdministratorPassword(String administratorPassword) {
		this.administratorPassword = administratorPassword;
	}

	/**
	 * The audit text receives these three values by position: name, host, administrator name.
	 */
	@Override
	protected Object[] getAuditMessageValues() { return new Object[] { getName(), getIpHostname(), getAdministratorName() }; }

	@AffectsEquals @AffectsHashCode
	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	/**
	 * Returns the wrapper type, so the result may be null; unboxing it directly throws
	 * NullPointerException.
	 */
	@AffectsEquals @AffectsHashCode
	public Boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * Returns a Date representing the termination time of the most recent VM import process, if available.
	 * 
	 * @return a Date representing the termination time of the most recent VM import process, if available.
	 */
	@AffectsEquals @AffectsHashCode
	public Date getLastImportTime() {
		return lastImportTime;
	}

	public void setLastImportTime(Date lastImportTime) {
		this.lastImportTime = lastImportTime;
	}

	/**
	 * Returns a status message of the most recent VM import process, if available, or null.
	 * 
	 * @return a status message of the most recent VM import process, if available, or null.
	 */
	public String getLastImportStatus() {
		// Has no @AffectsEquals or @AffectsHashCode, so the status message is left out of equality
		// and hashing.
		return lastImportStatus;
	}

	public void setLastImportStatus(String lastImportStatus) {
		this.lastImportStatus = lastImportStatus;
	}

    /**
     * Indicates whether some other object is "equal to" this one.
     * 
     * @param obj the reference object with which to compare.
     * @return true if this object is the same as the obj argument; false otherwise.
     *         
     * @see #hashCode()
     */
	@Override
    public boolean equals(Object obj) {
        // Delegates to ObjectUtil, which works from the annotated getters; any getter marked
        // @AffectsEquals must also carry @AffectsHashCode so equal objects hash alike.
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }
    
    /**
     * Returns a hash code value for the object. 
     * 
     * @return  a hash code value for this object.
     * 
     * @see Object#hashCode
     * @see #equals(Object)
     * @see System#identityHashCode
     */
	@Override
    public int hashCode() {
        return ObjectUtil.hashCodeViaAnnotations(this);
    }

	/**
	 * Part of equality, so two otherwise identical systems with different dirty status ids are not
	 * equal.
	 */
	@Override
	@AffectsEquals @AffectsHashCode
	public int getDirtyStatusId() {		
		return dirtyStatusId;
	}

	@Override
	public void setDirtyStatusId(int dirtyStatusId) {
		this.dirtyStatusId = dirtyStatusId;
	}

	@AffectsEquals @AffectsHashCode
	public StorableJob getImportScheduleJob() {
		return importScheduleJob;
	}

	public void setImportScheduleJob(StorableJob importScheduleJob) {
		this.importScheduleJob = importScheduleJob;
	}

	@AffectsEquals @AffectsHashCode
	public StorableJob getHostStatImportJob() {
		return hostStatImportJob;
	}

	public void setHostStatImportJob(StorableJob hostStatImportJob) {
		this.hostStatImportJob = hostStatImportJob;
	}

	@AffectsEquals @AffectsHashCode
	public int getStatisticsInterval() {
		return statisticsInterval;
	}

	public void setStatisticsInterval(int numStatTransferUnits) {
		this.statisticsInterval = numStatTransferUnits;
	}
}
