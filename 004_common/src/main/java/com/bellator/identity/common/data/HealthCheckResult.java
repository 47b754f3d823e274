/*
 * Describes a health check outcome through getter and setter pairs: an int health level, the time
 * of the result, and collections of factors and summaries. clone is public and returns Object.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

public interface HealthCheckResult extends Serializable, Cloneable {

    public Object clone();

    public int getHealthLevel();

    public Collection<HealthResultFactor> getHealthResultFactors();

    public Date getResultTime();

    public void setHealthLevel(int healthLevel);

    public void setHealthResultFactors(Collection<HealthResultFactor> healthResultFactors);

    public void setResultTime(Date resultTime);

    public Collection<HealthResultSummary> getHealthResultSummaries();

    public void setHealthResultSummaries(Collection<HealthResultSummary> healthResultSummaries);
}
