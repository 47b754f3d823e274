/*
 * Sizes the JMS listener container's maximum concurrent consumers from the machine's processor
 * count times a configurable multiplier. The multiplier must be set before init is called.
 */
package com.bellator.identity.imanager.backend.server.registration;

import com.bellator.common.logging.LoggingObject;

import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class InspectionReportMessageListenerContainer extends DefaultMessageListenerContainer {

    private static final LoggingObject LOG = LoggingObject.createLog(InspectionReportMessageListenerContainer.class);
    
    private float cpuCountMultiplier = 1f;

    public float getCpuCountMultiplier() {
        return cpuCountMultiplier;
    }

    public void setCpuCountMultiplier(float cpuCountMultiplier) {
        this.cpuCountMultiplier = cpuCountMultiplier;
    }
    
    public void init() {
        // The product is truncated by the int cast. For example, 6 processors with a multiplier of
        // 1.5 give 9, and 3 processors with 0.5 give 1.
        setMaxConcurrentConsumers((int)( Runtime.getRuntime().availableProcessors() * getCpuCountMultiplier()));
        if (LOG.isDebugEnabled()) {
            LOG.debug("Max concurrent consumers set to: " + getMaxConcurrentConsumers());
        }
    }
    
}
