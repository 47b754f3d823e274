package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Default implementation of {@link DesktopApplication} model interface.
 */
public class DefaultDesktopApplication extends AbstractNamedObject implements DesktopApplication {

	private static final long serialVersionUID = -5061622826587723001L;

	/**
	 * These are bit positions in the status field, not masks. Patch is 1 << 0 = 1, system is 1 <<
	 * 1 = 2, and recommend is 1 << 5 = 32. Patch together with system gives status 3. New flags
	 * need an unused position from 0 to 31.
	 */
	public static final int STATUS_PATCH = 0;
	public static final int STATUS_INSTALLS_SHELL_EXTENSIONS = 2;
	public static final int STATUS_USES_DCOM = 3;
	public static final int STATUS_INCLUDE_FOR_VIRTUALIZATION = 4;
	public static final int STATUS_SYSTEM = 1;
	public static final int STATUS_RECOMMEND_FOR_VIRTUALIZATION = 5;

	private Integer id;
	private Set<String> processNames;
	private String description;
	private String appVersion;
	private Date creationTime;
	private Integer version;
	/**
	 * Starts as NORMAL, but the copy constructor overwrites it with the source's type, which may
	 * be null.
	 */
	private DesktopApplicationType type = DesktopApplicationType.NORMAL;
	private Map<String, Object> instanceValues;
	/**
	 * Represents several boolean flags for the application described by this object. For the meaning of value at each bit see the constants defined by this class.
	 */
	private int status;
	private DesktopApplication parent;
	private Date lastSeenTime;
	private Date lastUsedTime;
	private String publisher;

	public DefaultDesktopApplication() {
		super();
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public Date getLastUsedTime() {
		return lastUsedTime;
	}

	@Override
	public void setLastUsedTime(Date lastUsedTime) {
		this.lastUsedTime = lastUsedTime;
	}

	/**
	 * @param application the application whose values are copied into this object
	 */
	public DefaultDesktopApplication(DesktopApplication application) {
		// Fills every field that copy handles. Instance values are not carried over, so they stay
		// null.
		copy(application, this);
	}

	/**
	 * @return the lastSeenTime
	 */
	@AffectsEquals
	@AffectsHashCode
	@Override
	public Date getLastSeenTime() {
		return lastSeenTime;
	}

	/**
	 * @param date the lastSeenTime to set
	 */
	@Override
	public void setLastSeenTime(Date date) {
		this.lastSeenTime = date;
	}

	/** {@inheritDoc} </br>
	 * 
	 * This method's return value controls several flags. To read more see
	 * {@link DesktopApplication#isPatch()}, {@link DesktopApplication#isUsesDcom()},
	 * {@link DesktopApplication#isInstallsShellExtensions()}, {@link DesktopApplication#isIncludeForVirtualization()},
	 *  {@link DesktopApplication#isRecommendForVirtualization()} and {@link DesktopApplication#isSystemApplication()}.
	 * 
	 * @see com.bellator.identity.common.data.DesktopApplication#getStatus()
	 */
	@Override
	@AffectsEquals
	@AffectsHashCode
	public int getStatus() {
		return status;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DesktopApplication#setStatus(int)
	 */
	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	/** Changes the status flags (represented as integer). The value is only changes locally.
	 * 
	 * @param bit the bit position in which the value should be set. Values between {@code 0} and {@code 31} are valid.
	 * @param set new value of the bit at position {@code bit} in the status integer.
	 */
	private void changeStatusBit(int bit, boolean set) {
		// Java takes the shift distance modulo 32, so bit 32 would change bit 0. Callers pass only
		// the STATUS_ constants.
		if (set) {
			status = status | (1 << bit);
		} else {
			status = status & ~(1 << bit);
		}
	}

	/** Tests wether bit number {@code bit} is set in this objects integer status flag.
	 * @param bit the position to test. Possible values are from between {@code 0} and {@code 31}.
	 * @return {@code true} if {@code status & (1 << bit) != 0}
	 */
	private boolean isStatusBitSet(int bit) {
		// With a single-bit mask, comparing with bitValue gives the same result as testing for
		// nonzero.
		int bitValue = (1 << bit);
		return ((status & bitValue) == bitValue);
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DesktopApplication#isPatch()
	 */
	@Override
	public boolean isPatch() {
		return isStatusBitSet(STATUS_PATCH);
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DesktopApplication#setPatch(boolean)
	 */
	@Override
	public void setPatch(boolean patch) {
		changeStatusBit(STATUS_PATCH, patch);
	}

	/**
	 * @see com.bellator.identity.common.data.DesktopApplication#setInstallsShellExtensions(boolean)
	 */
	@Override
	public void setInstallsShellExtensions(boolean installsShellExtensions) {
		changeStatusBit(STATUS_INSTALLS_SHELL_EXTENSIONS, installsShellExtensions);
	}

	/**
	 * @see com.bellator.identity.common.data.DesktopApplication#isUsesDcom()
	 */
	@Override
	public boolean isUsesDcom() {
		return isStatusBitSet(STATUS_USES_DCOM);
	}

	/**
	 * @see com.bellator.identity.common.data.DesktopApplication#setUsesDcom(boolean)
	 */
	@Override
	public void setUsesDcom(boolean usesDcom) {
		changeStatusBit(STATUS_USES_DCOM, usesDcom);
	}

	/**
	 * @see com.bellator.identity.common.data.DesktopApplication#isInstallsShellExtensions()
	 */
	@Override
	public boolean isInstallsShellExtensions() {
		return isStatusBitSet(STATUS_INSTALLS_SHELL_EXTENSIONS);
	}

	/**
	 * @return the parent
	 */
	@AffectsEquals
	@AffectsHashCode
	@Override
	public DesktopApplication getParent() {
		return parent;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DesktopApplication#setParent(com.bellator.identity.common.data.DesktopApplication)
	 */
	@Override
	public void setParent(DesktopApplication parent) {
		this.parent = parent;
	}

	/**
	 * @return the type
	 */
	@Override
	@AffectsEquals
	@AffectsHashCode
	public DesktopApplicationType getType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DesktopApplication#setType(com.bellator.identity.common.data.DesktopApplicationType)
	 */
	@Override
	public void setType(DesktopApplicationType type) {
		this.type = type;
	}

	/**
	 * @return the instanceValues
	 */
	@Override
	public Map<String, Object> getInstanceValues() {
		return instanceValues;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DesktopApplication#setInstanceValues(java.util.Map)
	 */
	@Override
	public void setInstanceValues(Map<String, Object> instanceValues) {
		this.instanceValues = instanceValues;
	}

	/**
	 * @return the version
	 */
	@Override
	@AffectsEquals
	@AffectsHashCode
	public Integer getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	@Override
	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * @return the description
	 */
	@Override
	@AffectsEquals
	@AffectsHashCode
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the creationTime
	 */
	@Override
	@AffectsEquals
	@AffectsHashCode
	public Date getCreationTime() {
		return creationTime;
	}

	/**
	 * @param creationTime the creationTime to set
	 */
	@Override
	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * @return the id
	 */
	@Override
	@AffectsEquals
	@AffectsHashCode
	public Integer getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the processNames
	 */
	@AffectsEquals
	@AffectsHashCode
	@Override
	public Set<String> getProcessNames() {
		return processNames;
	}

	/**
	 * @param processNames set of processNames to set for this application
	 */
	@Override
	public void setProcessNames(Set<String> processNames) {
		this.processNames = processNames;
	}

	/**
	 * Builds a fresh object instead of calling Object.clone, so instance values are not copied and
	 * start out null.
	 */
	@Override
	protected DefaultDesktopApplication clone() {
		DefaultDesktopApplication newApp = new DefaultDesktopApplication();
		copy(this, newApp);
		return newApp;
	}

	/**
	 * Does not clear fields in dest. A null process set or a null parent leaves dest's existing
	 * value in place.
	 */
	@Override
	public void copy(DesktopApplication source, DesktopApplication dest) {
		dest.setId(source.getId());
		dest.setName(source.getName());
		dest.setPublisher(source.getPublisher());

		if (source.getProcessNames() != null) {
			// A new set, so adding or removing names on dest never changes source.
			dest.setProcessNames(new HashSet<>(source.getProcessNames()));
		}

		dest.setAppVersion(source.getAppVersion());
		dest.setCreationTime(source.getCreationTime());
		dest.setDescription(source.getDescription());
		dest.setVersion(source.getVersion());
		dest.setType(source.getType());

		if (source.getParent() != null) {
			// The parent is shared by reference, not deep-copied.
			dest.setParent(source.getParent());
		}

		// Copies all flag bits at once.
		dest.setStatus(source.getStatus());
		// The last seen and last used dates are copied so dest can change them without touching
		// source. The creation time above is shared.
		dest.setLastSeenTime(source.getLastSeenTime() != null ? new Date(source.getLastSeenTime().getTime()) : null);
		dest.setLastUsedTime(source.getLastUsedTime() != null ? new Date(source.getLastUsedTime().getTime()) : null);
	}

	/**
	 * @return the appVersion
	 */
	@AffectsEquals
	@AffectsHashCode
	@Override
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * @param appVersion the appVersion to set
	 */
	@Override
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DesktopApplication#setIncludeForVirtualization(boolean)
	 */
	@Override
	public void setIncludeForVirtualization(boolean includeForVirtualization) {
		changeStatusBit(STATUS_INCLUDE_FOR_VIRTUALIZATION, includeForVirtualization);
	}
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DesktopApplication#isIncludeForVirtualization()
	 */
	@Override
	public boolean isIncludeForVirtualization() {
		return isStatusBitSet(STATUS_INCLUDE_FOR_VIRTUALIZATION);
	}
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DesktopApplication#setRecommendForVirtualization(boolean)
	 */
	@Override
	public void setRecommendForVirtualization(boolean recommendForVirtualization) {
		changeStatusBit(STATUS_RECOMMEND_FOR_VIRTUALIZATION, recommendForVirtualization);
	}
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DesktopApplication#isRecommendForVirtualization()
	 */
	@Override
	public boolean isRecommendForVirtualization() {
		return isStatusBitSet(STATUS_RECOMMEND_FOR_VIRTUALIZATION);
	}
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DesktopApplication#setSystemApplication(boolean)
	 */
	@Override
	public void setSystemApplication(boolean systemApplication) {
		changeStatusBit(STATUS_SYSTEM, systemApplication);
	}
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DesktopApplication#isSystemApplication()
	 */
	@Override
	public boolean isSystemApplication() {
		return isStatusBitSet(STATUS_SYSTEM);
	}

	/**
	 * @see com.bellator.identity.common.data.DesktopApplication#getPublisher()
	 */
	@Override
	@AffectsEquals
	@AffectsHashCode
	public String getPublisher() {
		return publisher;
	}

	/**
	 * @param publisher the publisher to set
	 * @see com.bellator.identity.common.data.DesktopApplication#setPublisher(java.lang.String)
	 */
	@Override
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
}
