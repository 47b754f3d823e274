/*
 * Holds a named service level with a round-trip transit time and an application response time as
 * plain ints; only the name is marked required in the XML binding.
 */
package com.bellator.identity.imanager.backend.service.api;

import org.codehaus.xfire.aegis.type.java5.XmlElement;

public class ServiceLevel {
    
    private String name;
    private int roundtripTransitTime;
    private int applicationResponseTime;
    
    /**
     * Both times start at Integer.MIN_VALUE to mark them unset, while name stays null; the setters
     * accept any int.
     */
    public ServiceLevel() {
        roundtripTransitTime = Integer.MIN_VALUE;
        applicationResponseTime = Integer.MIN_VALUE;
    }
    
    @XmlElement(nillable=false, minOccurs="1")
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getRoundtripTransitTime() {
        return roundtripTransitTime;
    }

    public void setRoundtripTransitTime(final int roundtripTransitTime) {
        this.roundtripTransitTime = roundtripTransitTime;
    }

    public int getApplicationResponseTime() {
        return applicationResponseTime;
    }

    public void setApplicationResponseTime(final int applicationResponseTime) {
        this.applicationResponseTime = applicationResponseTime;
    }
}
