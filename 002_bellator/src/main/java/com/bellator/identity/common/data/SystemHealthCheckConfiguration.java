package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * The health check settings of a system: whether and how often machines are checked, and the
 * settings per operating system (0 to 2). The interval unit is 0 minutes, 1 hours, 2 days.
 */
public interface SystemHealthCheckConfiguration extends Cloneable, Serializable {

	boolean isEnabled();

	void setEnabled(boolean enabled);

	int getInterval();

	void setInterval(int interval);

	int getIntervalUnit();

	void setIntervalUnit(int intervalUnit);

	Date getLastModifiedTime();

	void setLastModifiedTime(Date lastModifiedTime);

	Map<Integer, OsHealthCheckConfiguration> getOsConfigurations();

	void setOsConfigurations(Map<Integer, OsHealthCheckConfiguration> osConfigurations);

	OsHealthCheckConfiguration getConfigurationForOs(int os);

	void setConfigurationForOs(int os, OsHealthCheckConfiguration config);

	float getVersion();

	void setVersion(float version);

	Object clone();
}
