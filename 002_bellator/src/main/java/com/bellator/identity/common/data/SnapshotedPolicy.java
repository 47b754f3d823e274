/*
 * Contract for a policy record that adds audit and health-level behaviour to a set of policy
 * elements. Each matchable element has a boolean flag with a not prefix: source, source
 * application, destination, application, user and time window. Action, direction, identified and
 * logging are plain int codes that this interface gives no values for. The snapshot time stamps
 * when the captured values were taken.
 */
package com.bellator.identity.common.data;

import java.util.Date;

/**
 * Convenience interface for a Policy bean that has the values of its node fields snapshoted
 * Tunnel's do not have to worry about the underlying Node having been deleted or modified.
 */
public interface SnapshotedPolicy extends AuditableDataObject,
                                          HealthLevelAware {
// Accessors

    TrustedNetwork getTrustedNetwork();

    void setTrustedNetwork(TrustedNetwork trustedNetwork);

    PolicyNode getSource();

    void setSource(PolicyNode source);

    /**
     * Paired with getSource; every matchable element repeats this pattern of an object plus a
     * not-prefixed boolean.
     */
    boolean isNotSource();

    void setNotSource(boolean notSource);

    Application getSourceApplication();

    void setSourceApplication(Application sourceApplication);

    boolean isNotSourceApplication();

    void setNotSourceApplication(boolean notSourceApplication);

    PolicyNode getDestination();

    void setDestination(PolicyNode destination);

    boolean isNotDestination();

    void setNotDestination(boolean notDestination);
    
    Application getApplication();

    void setApplication(Application application);

    boolean isNotApplication();

    void setNotApplication(boolean notApplication);

    DomainMember getUser();

    void setUser(DomainMember user);

    boolean isNotUser();

    void setNotUser(boolean notUser);

    /**
     * Raw int with no constants declared here, so this interface fixes neither its range nor its
     * meaning.
     */
    int getAction();

    void setAction(int action);

    int getDirection();

    void setDirection(int direction);

    TimeWindow getTimeWindow();

    void setTimeWindow(TimeWindow timeWindow);

    boolean isNotTimeWindow();

    void setNotTimeWindow(boolean notTimeWindow);

    Date getSnapshotTime();

    void setSnapshotTime(Date snapshotTime);

    int getIdentified();

    void setIdentified(int identified);

    ServiceLevel getServiceLevel();

    void setServiceLevel(ServiceLevel serviceLevel);

    ChargePlan getChargePlan();

    void setChargePlan(ChargePlan chargePlan);

    /**
     * Plain int; this interface says nothing about whether rule orders must be unique or which
     * direction ranks first.
     */
    int getRuleOrder();

    void setRuleOrder(int ruleOrder);

    int getLogging();

    void setLogging(int logging);
}
