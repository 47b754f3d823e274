package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Map;

/**
 * The health check settings for one operating system, one configuration per health level (1 to
 * 3).
 */
public interface OsHealthCheckConfiguration extends Cloneable, Serializable {

	HealthLevelConfiguration getHealthLevelConfiguration(int level);

	void setHealthLevelConfiguration(int level, HealthLevelConfiguration healthLevelConfiguration);

	Map<Integer, HealthLevelConfiguration> getHealthLevelConfigurations();

	void setHealthLevelConfigurations(Map<Integer, HealthLevelConfiguration> healthLevelConfigurations);

	Object clone();
}
