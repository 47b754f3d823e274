/*
 * Describes a named weekly time window: a start and an end time kept as strings, and one active
 * flag for each day of the week. The fields are independent plain properties, and no code here
 * parses the times, compares start with end, or requires any day to be set.
 */
package com.bellator.identity.imanager.backend.service.api;

import org.codehaus.xfire.aegis.type.java5.XmlElement;

public class TimeWindow {
    
    private String name;
    /**
     * Free-form strings: any text, null included, is stored as given, so the format is up to
     * whoever sets and reads them.
     */
    private String startTime;
    private String endTime;
    /**
     * All seven day flags default to false, so a new window is active on no day until the setters
     * turn days on.
     */
    private boolean activeOnSunday = false;
    private boolean activeOnMonday = false;
    private boolean activeOnTuesday = false;
    private boolean activeOnWednesday = false;
    private boolean activeOnThursday = false;
    private boolean activeOnFriday = false;
    private boolean activeOnSaturday = false;
    
    /**
     * Only the name is marked required and non-nillable for the XFire binding; the other getters
     * carry no such mark.
     */
    @XmlElement(nillable=false, minOccurs="1")
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public boolean isActiveOnSunday() {
        return activeOnSunday;
    }

    public void setActiveOnSunday(final boolean activeOnSunday) {
        this.activeOnSunday = activeOnSunday;
    }

    public boolean isActiveOnMonday() {
        return activeOnMonday;
    }

    public void setActiveOnMonday(final boolean activeOnMonday) {
        this.activeOnMonday = activeOnMonday;
    }

    public boolean isActiveOnTuesday() {
        return activeOnTuesday;
    }

    public void setActiveOnTuesday(final boolean activeOnTuesday) {
        this.activeOnTuesday = activeOnTuesday;
    }

    public boolean isActiveOnWednesday() {
        return activeOnWednesday;
    }

    public void setActiveOnWednesday(final boolean activeOnWednesday) {
        this.activeOnWednesday = activeOnWednesday;
    }

    public boolean isActiveOnThursday() {
        return activeOnThursday;
    }

    public void setActiveOnThursday(final boolean activeOnThursday) {
        this.activeOnThursday = activeOnThursday;
    }

    public boolean isActiveOnFriday() {
        return activeOnFriday;
    }

    public void setActiveOnFriday(final boolean activeOnFriday) {
        this.activeOnFriday = activeOnFriday;
    }

    public boolean isActiveOnSaturday() {
        return activeOnSaturday;
    }

    public void setActiveOnSaturday(final boolean activeOnSaturday) {
        this.activeOnSaturday = activeOnSaturday;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(final String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(final String endTime) {
        this.endTime = endTime;
    }
}
