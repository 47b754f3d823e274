package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;

/**
 * Represents a policy to allow or block node communication in the trusted network.
 */
@Versioned
public interface Policy extends AuditableDataObject, Dirty, HealthLevelAware {

    /**
     * These are the values for getAction and setAction.
     */
    int ACTION_ACCEPT = 0;
    int ACTION_REJECT = 1;

    /**
     * The OPTION_* indexes below are 0 and 1, which is 0 to NUM_OPTIONS - 1. A third option would
     * take index 2 and needs NUM_OPTIONS raised to 3.
     */
    int NUM_OPTIONS = 2;

    int OPTION_IHEALTH_REQUIRED = 0;
    int OPTION_ALLOW_GLOBAL_KEYS = 1;

    /**
     * These are the values for getDirection and setDirection.
     */
    int INBOUND_DIRECTION = 0;
    int OUTBOUND_DIRECTION = 1;

    /**
     * IDENTIFIED_BOTH is its own value, 2. It is not IDENTIFIED_NO | IDENTIFIED_YES, which would
     * be 1.
     */
    int IDENTIFIED_NO = 0;
    int IDENTIFIED_YES = 1;
    int IDENTIFIED_BOTH = 2;

    /**
     * The LOGGING_* "ONLY" values are single bits (1, 2, 4, 8) that are combined with OR.
     * LOGGING_OFF is 0, meaning no bits are set. Test for one kind with (logging & flag) != 0.
     */
    int LOGGING_OFF = 0;
    int LOGGING_CONNECTIONS_ONLY = 1;
    int LOGGING_METRICS_ONLY = 2;
    int LOGGING_INTERVALS_ONLY = 4;
    int LOGGING_APPLICATION_DETAILS_ONLY = 8;
    /**
     * 1 | 2 = 3: connections and metrics.
     */
    int LOGGING_ALL_SAMURAI = LOGGING_CONNECTIONS_ONLY | LOGGING_METRICS_ONLY;
    /**
     * 1 | 2 | 4 = 7.
     */
    int LOGGING_INTERVALS = LOGGING_CONNECTIONS_ONLY | LOGGING_METRICS_ONLY | LOGGING_INTERVALS_ONLY;
    /**
     * 1 | 2 | 8 = 11.
     */
    int LOGGING_APPLICATION_DETAILS = LOGGING_CONNECTIONS_ONLY | LOGGING_METRICS_ONLY | LOGGING_APPLICATION_DETAILS_ONLY;
    /**
     * 1 | 2 | 4 | 8 = 15, with all four bits set.
     */
    int LOGGING_ALL_SHARK = LOGGING_CONNECTIONS_ONLY | LOGGING_METRICS_ONLY | LOGGING_INTERVALS_ONLY |
            LOGGING_APPLICATION_DETAILS_ONLY;

    /**
     * This is 3 | 4 = 7, the same value as LOGGING_INTERVALS. A stored value cannot tell which of
     * the two names was used.
     */
    int LOGGING_FULL_INTERVALS = LOGGING_ALL_SAMURAI | LOGGING_INTERVALS_ONLY;
    /**
     * This is 3 | 8 = 11, the same value as LOGGING_APPLICATION_DETAILS.
     */
    int LOGGING_FULL_APPLICATION_DETAILS = LOGGING_ALL_SAMURAI | LOGGING_APPLICATION_DETAILS_ONLY;
    /**
     * This is 3 | 4 | 8 = 15, the same value as LOGGING_ALL_SHARK.
     */
    int LOGGING_FULL_INTERVALS_APPLICATION_DETAILS = LOGGING_ALL_SAMURAI | LOGGING_INTERVALS_ONLY | LOGGING_APPLICATION_DETAILS_ONLY;

    /**
     * Returns the {@link TrustedNetwork} to which this instance belongs.
     *
     * @return the trusted network
     */
    TrustedNetwork getTrustedNetwork();

    /**
     * Sets the {@link TrustedNetwork} to which this instance belongs.
     *
     * @param network the trusted network
     */
    void setTrustedNetwork(TrustedNetwork network);

    /**
     * Returns the source of this policy.
     *
     * @return source of this policy or null
     */
    PolicyNode getSource();

    /**
     * Sets the source of this policy. A null value denotes all sources.
     *
     * @param source source of this policy or null
     */
    void setSource(PolicyNode source);

    /**
     * Returns true if source for this policy is inverted.
     *
     * @return true if this source is not used
     */
    boolean isNotSource();

    /**
     * Sets whether source for this policy is inverted.
     *
     * @param notSource true if this source is not used
     */
    void setNotSource(boolean notSource);

    /**
     * Returns the source application for this policy.
     *
     * @return source application for this policy or null
     */
    Application getSourceApplication();

    /**
     * Sets the source application for this policy. A null value denotes all
     * applications.
     *
     * @param sourceApplication source application for this policy or null
     */
    void setSourceApplication(Application sourceApplication);

    /**
     * Returns true if source application for this policy is inverted.
     *
     * @return true if source application is not used
     */
    boolean isNotSourceApplication();

    /**
     * Sets whether source application for this policy is inverted.
     *
     * @param notSourceApplication true if source application is not used
     */
    void setNotSourceApplication(boolean notSourceApplication);

    /**
     * Returns the destination of this policy.
     *
     * @return destination of this policy or null
     */
    PolicyNode getDestination();

    /**
     * Sets the destination of this policy. A null value denotes all
     * destinations.
     *
     * @param destination destination of this policy or null
     */
    void setDestination(PolicyNode destination);

    /**
     * Returns true if destination of this policy is inverted.
     *
     * @return true if this destination is not used
     */
    boolean isNotDestination();

    /**
     * Sets whether destination for this policy is inverted.
     *
     * @param notDestination true if this destination is not used
     */
    void setNotDestination(boolean notDestination);

    /**
     * Returns the destination application for this policy.
     *
     * @return destination destination application or null
     */
    Application getApplication();

    /**
     * Sets the destination application for this policy. A null value denotes
     * all applications.
     *
     * @param application destination application or null
     */
    void setApplication(Application application);

    /**
     * Returns true if application for this policy is inverted.
     *
     * @return true if this application not used
     */
    boolean isNotApplication();

    /**
     * Sets whether application for this policy is inverted.
     *
     * @param notApplication true if this application is not used
     */
    void setNotApplication(boolean notApplication);

    /**
     * Returns the user for this policy.
     *
     * @return the user or null
     */
    DomainMember getUser();

    /**
     * Sets the user for this policy. A null value denotes all users.
     *
     * @param user the user or null
     */
    void setUser(DomainMember user);

    /**
     * Returns true if user for this policy is inverted.
     *
     * @return true if this user is not used
     */
    boolean isNotUser();

    /**
     * Sets whether user for this policy is inverted.
     *
     * @param notUser true if this user is not used
     */
    void setNotUser(boolean notUser);

    /**
     * Returns the action for this policy.
     *
     * @return the action to take when this policy is applied.
     */
    int getAction();

    /**
     * Sets the action to take when this policy is applied.
     *
     * @param action the action to take when this policy is applied.
     */
    void setAction(int action);

    /**
     * Returns the direction against which this policy should be applied.
     *
     * @return the direction against which this policy should be applied.
     */
    int getDirection();

    /**
     * Sets the direction against which this policy should be applied.
     *
     * @param direction the direction against which this policy should be
     *                  applied.
     */
    void setDirection(int direction);

    /**
     * Returns the TimeWindow for this policy
     *
     * @return the TimeWindow for this policy
     */
    TimeWindow getTimeWindow();

    /**
     * Sets the TimeWindow for this policy.
     *
     * @param timeWindow TimeWindow for this policy or null if not configured.
     */
    void setTimeWindow(TimeWindow timeWindow);

    /**
     * @return true if time window for this policy is inverted or false
     */
    boolean isNotTimeWindow();

    /**
     * Sets if time window for this policy is inverted.
     *
     * @param notTimeWindow true if this time window is not used or false
     */
    void setNotTimeWindow(boolean notTimeWindow);

    /**
     * Returns a value indicating the identified/unidentified status required
     * for this policy to take effect.
     *
     * @return a value indicating if this policy is applicable for identified or
     *         unidentified connections.
     */
    int getIdentified();

    /**
     * Sets a value indicating if this policy is applicable for identified or
     * unidentified connections.
     *
     * @param identified indicates a value indicating if this policy is
     *                   applicable for identified or unidentified connections.
     */
    void setIdentified(int identified);

    /**
     * Returns the service level of this policy
     *
     * @return the service level of this policy
     */
    ServiceLevel getServiceLevel();

    /**
     * Sets the service level of this policy
     *
     * @param serviceLevel SLA of this policy
     */
    void setServiceLevel(ServiceLevel serviceLevel);

    /**
     * Returns the charge plan of this policy
     *
     * @return the charge plan of this policy
     */
    ChargePlan getChargePlan();

    /**
     * Sets the charge plan of this policy
     *
     * @param chargePlan the charge plan of this policy
     */
    void setChargePlan(ChargePlan chargePlan);

    /**
     * Returns the rule order used to take precedence between overlapping rules.
     *
     * @return a concurrently unique integer defining the rule order
     */
    int getRuleOrder();

    /**
     * Sets the rule order used to take precedence between overlapping rules.
     *
     * @param ruleOrder a concurrently unique integer defining the rule order
     */
    void setRuleOrder(int ruleOrder);

    /**
     * Returns the policy's logging scheme
     *
     * @return an int value determining if logging is enabled and what type is logged.
     */
    int getLogging();

    /**
     * Sets the policy's logging scheme
     *
     * @param logging an int value determining if logging is enabled and what type is logged.
     */
    void setLogging(int logging);

}
