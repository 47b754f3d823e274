/*
 * Gives an object a get and set pair for its attached HealthStatus.
 */
package com.bellator.identity.common.data;

public interface HealthStatusAware {
    
    HealthStatus getHealthStatus();

    void setHealthStatus(HealthStatus hs);
    
}
