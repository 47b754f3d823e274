/*
 * Describes one policy rule as a bean bound to XML by XFire Aegis. It holds source and destination
 * nodes, a user, an application and a source application, a time window, a service level, a charge
 * plan, a log type, an authorize flag and an optional priority. Each field is set and read through
 * its own accessor pair, with no checks or links between fields.
 */
package com.bellator.identity.imanager.backend.service.api;

import org.codehaus.xfire.aegis.type.java5.XmlElement;

public class Policy {

    public enum LogType {
        FULL,
        PARTIAL,
        NONE
    }
    
    /**
     * Null until set; PolicyNode records whether its name refers to a machine or to a machine
     * group.
     */
    private PolicyNode source;
    private PolicyNode destination;
    private User user;
    private Application application;
    private Application sourceApp;
    /**
     * Each not* flag starts false and is stored apart from the object it is named after. Setting a
     * flag neither reads nor changes that object, so a flag may be true while its object is null.
     */
    private boolean notSource = false;
    private boolean notDestination = false;
    private boolean notApplication = false;
    private boolean notSourceApplication = false;
    private boolean notTimeWindow = false;
    private boolean notUser = false;
    /**
     * Starts null; the XFire annotation on setLogType marks it as a required, non-nillable
     * element.
     */
    private LogType logType;
    /**
     * Defaults to true, so a policy built without a call to setAuthorize is authorized.
     */
    private boolean authorize = true;
    private ServiceLevel serviceLevel;
    private ChargePlan chargePlan;
    private TimeWindow timeWindow;
    /**
     * Boxed Integer, so it stays null until set, unlike the int fields in the other beans, which
     * use Integer.MIN_VALUE to mark an unset value.
     */
    private Integer priority;
    /**
     * Refers to a station group by its name only, unlike the object references above; nothing here
     * checks that the group exists.
     */
    private String stationGroupName;
    
    public PolicyNode getSource() {
        return source;
    }

    public void setSource(final PolicyNode source) {
        this.source = source;
    }

    public PolicyNode getDestination() {
        return destination;
    }

    public void setDestination(final PolicyNode destination) {
        this.destination = destination;
    }

    public User getUser() {
        return user;
    }

    public void setUser(final User user) {
        this.user = user;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(final Application application) {
        this.application = application;
    }

    public Application getSourceApp() {
        return sourceApp;
    }

    public void setSourceApp(final Application sourceApp) {
        this.sourceApp = sourceApp;
    }

    public boolean isNotSource() {
        return notSource;
    }

    public void setNotSource(final boolean notSource) {
        this.notSource = notSource;
    }

    public boolean isNotDestination() {
        return notDestination;
    }

    public void setNotDestination(final boolean notDestination) {
        this.notDestination = notDestination;
    }

    public boolean isNotApplication() {
        return notApplication;
    }

    public void setNotApplication(final boolean notApplication) {
        this.notApplication = notApplication;
    }

    public boolean isNotSourceApplication() {
        return notSourceApplication;
    }

    public void setNotSourceApplication(final boolean notSourceApplication) {
        this.notSourceApplication = notSourceApplication;
    }

    public boolean isNotTimeWindow() {
        return notTimeWindow;
    }

    public void setNotTimeWindow(final boolean notTimeWindow) {
        this.notTimeWindow = notTimeWindow;
    }

    public boolean isNotUser() {
        return notUser;
    }

    public void setNotUser(final boolean notUser) {
        this.notUser = notUser;
    }

    public String getStationGroupName() {
        return stationGroupName;
    }

    public void setStationGroupName(final String stationGroupName) {
        this.stationGroupName = stationGroupName;
    }
    
    public LogType getLogType() {
        return logType;
    }

    @XmlElement(minOccurs = "1", nillable = false)
    public void setLogType(final LogType logType) {
        this.logType = logType;
    }

    public boolean isAuthorize() {
        return authorize;
    }

    public void setAuthorize(final boolean authorize) {
        this.authorize = authorize;
    }

    public ServiceLevel getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(final ServiceLevel serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public ChargePlan getChargePlan() {
        return chargePlan;
    }

    public void setChargePlan(final ChargePlan chargePlan) {
        this.chargePlan = chargePlan;
    }

    public TimeWindow getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(final TimeWindow timeWindow) {
        this.timeWindow = timeWindow;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(final Integer priority) {
        this.priority = priority;
    }
}
