/*
 * Base for data objects that carry a creation time, an update time and a version on top of the
 * inherited data-object state. equals and hashCode extend the superclass results with these three
 * fields. setValues copies them from another auditable object after the superclass has copied its
 * own state. Subclasses supply positional values through getAuditMessageValues. getAuditMessage
 * formats those values under a resource key built from the runtime class name. Helpers format the
 * identity-options audit message and a health-check interval, and toString leaves out
 * getAuditMessage.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.stats.DexConfiguration;
import com.bellator.identity.common.data.stats.FileWriteDetail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;

/**
 * An abstract data object that tracks its creation and update times and its version.
 */
@XmlType(name = "AuditableDataObjectType")
public abstract class AbstractAuditableDataObject extends AbstractDataObject implements AuditableDataObject {

	/**
	 * Appended to the short class name in getAuditMessageKey to form the resource key of the
	 * subclass's audit message.
	 */
	private static final String AUDIT_MESSAGE_KEY_SUFFIX = ".Audit.Message";
	
	/**
	 * Audit state: each of these three fields is compared in equals, mixed into hashCode and
	 * copied by setValues.
	 */
	private Date creationTime;
	private Date updateTime;
	private Integer version;

	/**
	 * Create an empty object
	 */
	protected AbstractAuditableDataObject() {
	}

	/**
	 * Construct a copy of the given object.
	 * 
	 * @param data the object to copy
	 */
	protected AbstractAuditableDataObject(DataObject data) {
		super(data);
		
		// Copying continues through setValues once the superclass copy constructor has finished
		// with the same source.
		setValues(data);
	}
	
	/*
	 *  (non-Javadoc).
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) { 
		 if (obj == this) {
			 return true;
		 }
		 // The check is against the interface, so any AuditableDataObject implementation can
		 // compare equal, provided the superclass equality and all three audit fields match.
		 if (!(obj instanceof AuditableDataObject)) {
			 return false;
		 }
		 
		 return super.equals(obj) &&
			ObjectUtil.equals(getCreationTime(), ((AuditableDataObject)obj).getCreationTime()) &&
			ObjectUtil.equals(getUpdateTime(), ((AuditableDataObject)obj).getUpdateTime()) &&
			ObjectUtil.equals(getVersion(), ((AuditableDataObject)obj).getVersion());
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public Date getCreationTime() {
		return creationTime;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public Date getUpdateTime() {
		return updateTime;
	}

	@Override
	public int hashCode() {
		// XOR of the superclass hash with the hashes of the same three fields that equals
		// compares; a null field adds 0, so objects that are equal get equal hashes.
		return super.hashCode() ^
			((getCreationTime() != null) ? getCreationTime().hashCode() : 0) ^ 
			((getUpdateTime() != null) ? getUpdateTime().hashCode() : 0) ^
			((getVersion() != null) ? getVersion().hashCode() : 0);
	}

	@Override
	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	@Override
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
	@Override
	public void setValues(DataObject data, boolean resetOwnedObjects) {
		
		// A source that is not an AuditableDataObject returns here before super.setValues, so
		// nothing at all is copied, not even the superclass state.
		if (!(data instanceof AuditableDataObject)) {
			return;
		}
		
		super.setValues(data, resetOwnedObjects);
		
		setUpdateTime(((AuditableDataObject)data).getUpdateTime());
		setCreationTime(((AuditableDataObject)data).getCreationTime());
		setVersion(((AuditableDataObject)data).getVersion());
		
	}

	/**
	 * Subclasses return the message arguments in the positional order the resource text expects;
	 * returning null makes getAuditMessage return null instead of a formatted string.
	 */
	protected abstract Object[] getAuditMessageValues();
	
	@Override
	public String getAuditMessage() {
		
		Object[] auditValues = getAuditMessageValues();
		
		// Formats the subclass values under the key from getAuditMessageKey through
		// Strings.getString; no formatting happens when the values are null.
		return auditValues != null ? Strings.getString(getAuditMessageKey(), auditValues) : null;
		
	}
	
	/**
	 * Get the message key.
	 * 
	 * @return the message key
	 */
	protected String getAuditMessageKey() {
		
		// The key follows the runtime class, so each concrete subclass needs its own resource
		// entry. For example, if ObjectUtil.getShortClassName yields Foo, the key is
		// Foo.Audit.Message.
		return ObjectUtil.getShortClassName(getClass()) + AUDIT_MESSAGE_KEY_SUFFIX;
	}
	
	/**
	 * Get the set of methods that need to have their values included in the call to toString. Note
	 * that in AbstractAuditableDataObject this does not include the getAuditMessage() method.
	 * 
	 * @return this object's toString methods
	 */
	@Override
	protected Collection getToStringMethods() {
		
		// Builds a new list from the inherited toString methods, in the same order, leaving out
		// every method named getAuditMessage. Only the name decides, whatever its parameters.
		Collection<Method> origToStringMethods = super.getToStringMethods();
		Collection<Method> newToStringMethods = new ArrayList<Method>(origToStringMethods.size());
		
		for (Method m : origToStringMethods) {
			
			if (!m.getName().equals("getAuditMessage")) {
				newToStringMethods.add(m);
			}
		}
		
		return newToStringMethods;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public Integer getVersion() {
		return this.version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Get identity options audit message.
	 * @param driverUpdateInterval update interval
	 * @param ihostConfig config
	 * @param healthConfig health check config
	 * @param statsCollectionInterval stats interval
	 * @return audit message
	 */
	protected String getIdentityOptionsAuditMessage(int driverUpdateInterval, int ihostConfig, 
			SystemHealthCheckConfiguration healthConfig, Integer statsCollectionInterval,
			int driverStatisticsOptions, Integer statisticsNumberOfProcesses,
			Set<String> applicationProcessFilter, Set<String> remotePortFilter,
			Set<String> ipAddressFilter, Set<String> domainFilter, List<String> userDocFolders,
			List<String> userDocExtensions, List<String> networkTestServers,
			Set<Integer> traceroutePorts, Set<String> eventLogLogs, Set<String> eventLogLevels,
			Set<String> eventLogIds, int numAutoDeleteDays, int cidRetentionPeriodDays,
			int cidMaxUploadCount, FileWriteDetail.Level fileWriteDetailLevel,
			Integer fileWriteDetailDepth, Set<String> fileWriteDetailProcesses,
			Integer fileWriteDetailCallbackCount, Boolean fileWriteDetailCallbackAfterLogin,
			Boolean fileWriteDetailOnlyWhenLoggedIn, FileWriteDetail.ProcessOwner fileWriteDetailProcessOwner,
			Set<String> fileWriteDetailFolders, Set<Integer> speedTestDaysOfWeek,
			Integer speedTestFrequencyHours, Set<String> speedTestNetworkAddresses,
			Integer speedTestDayStartOffsetMin, Integer speedTestDayStopOffsetMin,
			DexConfiguration dexConfiguration) {

		// Argument order is fixed, and each position must match a placeholder in the
		// Common.IdentityOptions.Audit.Message resource. The three ihostConfig flags become
		// booleans by masking: with the UDP_ENABLED bit set, the second argument is true. A null
		// healthConfig gives false for the enabled flag and Strings.NA_VALUE for its interval.
		return Strings.getString("Common.IdentityOptions.Audit.Message", // NON-NLS
				new Object[] {
						driverUpdateInterval, 
						(ihostConfig & IdentityOption.UDP_ENABLED.getBitValue()) > 0, 
						(healthConfig != null && healthConfig.isEnabled()), 
						getHealthCheckIntervalString(healthConfig),
						(ihostConfig & IdentityOption.AUTO_INSTALL.getBitValue()) > 0,
						(ihostConfig &  IdentityOption.TCP_ENABLED.getBitValue()) > 0,
						statsCollectionInterval,
						driverStatisticsOptions, statisticsNumberOfProcesses,
						applicationProcessFilter, remotePortFilter, ipAddressFilter, domainFilter,
						userDocFolders, userDocExtensions, networkTestServers, traceroutePorts,
						eventLogLogs, eventLogLevels, eventLogIds,
						numAutoDeleteDays, cidRetentionPeriodDays, cidMaxUploadCount,
						fileWriteDetailLevel, fileWriteDetailDepth, fileWriteDetailProcesses,
						fileWriteDetailCallbackCount, fileWriteDetailCallbackAfterLogin,
						fileWriteDetailOnlyWhenLoggedIn, fileWriteDetailProcessOwner,
						fileWriteDetailFolders,
						speedTestDaysOfWeek, speedTestFrequencyHours, speedTestNetworkAddresses,
						speedTestDayStartOffsetMin, speedTestDayStopOffsetMin,
						dexConfiguration});
	}
	
	/**
	 * Return a string describing intervals for health check.
	 * @param healthConfig health check config
	 * @return string describing intervals for health check
	 */
	protected String getHealthCheckIntervalString(SystemHealthCheckConfiguration healthConfig) {
		
		// Stays Strings.NA_VALUE when healthConfig is null or disabled.
		String interval = Strings.NA_VALUE;
		
		if (healthConfig != null && healthConfig.isEnabled()) {
	
			// The unit code picks the suffix: interval 15 with unit 1 gives "15 hours". An
			// unrecognised unit leaves only the number, for example "15".
			interval = String.valueOf(healthConfig.getInterval());
			
			// interval unit: 0 = minutes, 1 = hours, 2 = days
			switch (healthConfig.getIntervalUnit()) {

			case 0:
				interval += " minutes"; // NON-NLS
				break;
			case 1:
				interval += " hours"; // NON-NLS
				break;
			case 2:
				interval += " days"; // NON-NLS
				break;
			default:
				// shouldn't be here
				break;

			}
		}
		
		return interval;
	}
}
