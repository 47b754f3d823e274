package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Model of a desktop application, with its boolean flags packed into the status integer.
 */
public interface DesktopApplication extends Serializable, Cloneable, Identifiable<Integer>, Copyable<DesktopApplication>, VersionedObject {

	/**
	 * Keys used in the map from getInstanceValues.
	 */
	String INSTANCE_NUM_MACHINES = "numMachines";
	String INSTANCE_AVERAGE_SIZE = "averageSize";
	String INSTANCE_AVERAGE_NUMBER_SERVICES_PROVIDED = "averageNumServicesProvided";
	String INSTANCE_AVERAGE_NUMBER_SERVICES_REQUIRED = "averageNumServicesRequired";
	String INSTANCE_AVERAGE_NUMBER_DRIVERS_PROVIDED = "averageNumDriversProvided";
	String INSTANCE_MIN_INSTALL_TIME = "minInstallTime";
	String INSTANCE_MAX_INSTALL_TIME = "maxInstallTime";
	
	String INSTANCE_MINOR_VERSION_DETAILS = "minorVersionDetails";

	/**
	 * Matches a drive letter and colon followed by a slash or backslash, such as C:\ or d:/.
	 * Relative drive paths like C:foo do not match.
	 */
	Pattern WINDOWS_PATH_PATTERN = Pattern.compile("^[a-zA-Z]{1}:[/\\\\].*");
	
	public String getAppVersion();

	public void setAppVersion(String appVersion);
	
    public String getName();

    public void setName(String name);

	public Set<String> getProcessNames();

	public void setProcessNames(Set<String> processNames);

	public Date getCreationTime();

	public void setCreationTime(Date creationTime);

	public String getDescription();

	public void setDescription(String description);

	public DesktopApplicationType getType();

	public void setType(DesktopApplicationType type);

	public Map<String, Object> getInstanceValues();

	public void setInstanceValues(Map<String, Object> instanceValues);

	public boolean isPatch();

	public void setPatch(boolean isPatch);

	/** Returns and integer bitmap representing several boolean properties of this object. The specific meaning of each bit is documented by the respective getter and setter method.
	 *
	 * @return values of the several boolean properties encoded in an integer.
	 * @see {@link #isPatch()}, {@link #setPatch(boolean)}, {@link #setInstallsShellExtensions(boolean)}, {@link #isInstallsShellExtensions()}, {@link #setUsesDcom(boolean)},
	 * {@link #isUsesDcom()}, {@link #setIncludeForVirtualization(boolean)}, {@link #isIncludeForVirtualization()}, {@link #setRecommendForVirtualization(boolean)},
	 * {@link #isRecommendForVirtualization()}, {@link #setSystemApplication(boolean)}, {@link #isSystemApplication()}
	 */
	public int getStatus();

	/** Sets all boolean properties at once. See each getter's documentation to lookup the position in the bitmap.
	 * @param status bit encoded values of all boolean properties.
	 * @see {@link #isPatch()}, {@link #setPatch(boolean)}, {@link #setInstallsShellExtensions(boolean)}, {@link #isInstallsShellExtensions()}, {@link #setUsesDcom(boolean)},
	 * {@link #isUsesDcom()}, {@link #setIncludeForVirtualization(boolean)}, {@link #isIncludeForVirtualization()}, {@link #setRecommendForVirtualization(boolean)},
	 * {@link #isRecommendForVirtualization()}, {@link #setSystemApplication(boolean)}, {@link #isSystemApplication()}
	 * @see {@link #getStatus()}
	 */
	public void setStatus(int status);

	public void setInstallsShellExtensions(boolean installsShellExtensions);

	public boolean isUsesDcom();

	public void setUsesDcom(boolean usesDcom);

	public boolean isInstallsShellExtensions();

	public DesktopApplication getParent();

	public void setParent(DesktopApplication parent);

	public void setIncludeForVirtualization(boolean includeForVirtualization);

	public boolean isIncludeForVirtualization();

	public void setRecommendForVirtualization(boolean recommendForVirtualization);

	public boolean isRecommendForVirtualization();

	public void setSystemApplication(boolean systemApplication);

	public boolean isSystemApplication();
	
	public Date getLastSeenTime();
	
	public void setLastSeenTime(Date lastSeenTime);

	public Date getLastUsedTime();

	public void setLastUsedTime(Date lastUsedTime);

	/** This method can be used to transform a windows-like or unix-like path into the file name that is used as the
	 * process name. If the parameter is not a valid windows or unix style absolute path, then {@code path} is returned.
	 *
	 * @param path an absolute path to an executable (exe, dll, sh, csh, py...)
	 * @return corresponding lower-case executable file name with extension only
	 */
	public static String formatProcessName(String path) {
		// Only absolute paths are reduced. For example, C:\Apps\Foo.EXE becomes foo.exe and
		// /usr/bin/Python3 becomes python3. Relative names such as bin/App are returned unchanged,
		// case included, and null returns null.
		return (path != null && (path.indexOf('/') == 0 || WINDOWS_PATH_PATTERN.matcher(path).matches())) ? FilenameUtils.getName(path).toLowerCase() : path;
	}
	
	public String getPublisher();
	
	public void setPublisher(String publisher);
	
}
