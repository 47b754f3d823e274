/*
 * Holds one policy rule, on top of the inherited auditable fields, with each related object
 * reduced to an int ID and most matched elements paired with a "not" flag. setValues(DataObject,
 * boolean) fills it field by field from another SimplePolicy, or by reading IDs off the objects a
 * Policy refers to. equals and hashCode both use the match fields, action, logging, health level,
 * direction, identified, rule order and service level; only equals also consults the inherited
 * state. An instance initializer sets non-zero defaults for identified and logging.
 */
package com.bellator.identity.common.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * Policy data that refers to its related objects by their internal IDs.
 *
 * @see com.bellator.identity.common.data.SimplePolicy
 */
@XmlType(name = "SimplePolicyType")
public class DefaultSimplePolicy extends AbstractAuditableDataObject
        implements SimplePolicy {

    public DefaultSimplePolicy() {
    }

    public DefaultSimplePolicy(SimplePolicy policy) {
        setValues(policy);
    }

    public DefaultSimplePolicy(Policy policy) {
        setValues(policy);
    }

    @Override
    public int getApplicationId() {
        return appId;
    }

    @Override
    public void setApplicationId(int appId) {
        this.appId = appId;
    }

    @Override
    public int getDestinationId() {
        return destId;
    }

    @Override
    public void setDestinationId(int destId) {
        this.destId = destId;
    }

    @Override
    public int getSourceApplicationId() {
        return srcAppId;
    }

    @Override
    public void setSourceApplicationId(int srcAppId) {
        this.srcAppId = srcAppId;
    }

    @Override
    public int getSourceId() {
        return srcId;
    }

    @Override
    public void setSourceId(int srcId) {
        this.srcId = srcId;
    }

    @Override
    public int getTrustedNetworkId() {
        return tnId;
    }

    @Override
    public void setTrustedNetworkId(int tnId) {
        this.tnId = tnId;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public int getDirtyStatusId() {
        return dirtyStatusId;
    }

    @Override
    public void setDirtyStatusId(int dirtyStatusId) {
        this.dirtyStatusId = dirtyStatusId;
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimplePolicy#isLoggingOn()
     */
    @Deprecated
    @Override
    public boolean isLoggingOn() {
        // Any non-zero logging value reads as on, including the default of 2 set by the instance
        // initializer.
        return logging != 0;
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimplePolicy#setLoggingOn(boolean)
     */
    @Deprecated
    @Override
    public void setLoggingOn(boolean loggingOn) {
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimplePolicy#getRequiredHealthLevel()
     */
    @Override
    public int getRequiredHealthLevel() {
        return requiredHealthLevel;
    }

    public void setRequiredHealthLevel(int healthLevel) {
        this.requiredHealthLevel = healthLevel;
    }

    @Override
    public Date getSnapshotTime() {
        return snapshotTime;
    }

    @Override
    public void setSnapshotTime(Date date) {
        this.snapshotTime = date;
    }

    @Override
    public int getAction() {
        return action;
    }

    @Override
    public void setAction(int action) {
        this.action = action;
    }

    @Override
    public int getDirection() {
        return this.direction;
    }

    @Override
    public void setDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public int getTimeWindowId() {
        return this.timeWindowId;
    }

    @Override
    public void setTimeWindowId(int timeWindowId) {
        this.timeWindowId = timeWindowId;
    }

    @Override
    public int getIdentified() {
        return this.identified;
    }

    @Override
    public void setIdentified(int identified) {
        this.identified = identified;
    }

    @Override
    public int getRuleOrder() {
        return this.ruleOrder;
    }

    @Override
    public void setRuleOrder(int ruleOrder) {
        this.ruleOrder = ruleOrder;
    }

    @Override
    public int getServiceLevelId() {
        return this.serviceLevelId;
    }

    @Override
    public void setServiceLevelId(int serviceLevelId) {
        this.serviceLevelId = serviceLevelId;
    }

    @Override
    public int getLogging() {
        return this.logging;
    }

    @Override
    public void setLogging(int logging) {
        this.logging = logging;
    }

    @Override
    public boolean isNotSource() {
        return this.notSource;
    }

    @Override
    public void setNotSource(boolean notSource) {
        this.notSource = notSource;
    }

    @Override
    public boolean isNotDestination() {
        return this.notDestination;
    }

    @Override
    public void setNotDestination(boolean notDestination) {
        this.notDestination = notDestination;
    }

    @Override
    public boolean isNotApplication() {
        return this.notApplication;
    }

    @Override
    public void setNotApplication(boolean notApplication) {
        this.notApplication = notApplication;
    }

    @Override
    public boolean isNotUser() {
        return this.notUser;
    }

    @Override
    public void setNotUser(boolean notUser) {
        this.notUser = notUser;
    }

    @Override
    public boolean isNotSourceApplication() {
        return this.notSourceApplication;
    }

    @Override
    public void setNotSourceApplication(boolean notSourceApplication) {
        this.notSourceApplication = notSourceApplication;
    }

    @Override
    public boolean isNotTimeWindow() {
        return this.notTimeWindow;
    }

    @Override
    public void setNotTimeWindow(boolean notTimeWindow) {
        this.notTimeWindow = notTimeWindow;
    }


    @Override
    public void setValues(DataObject data, boolean resetOwnedObjects) {
        // The superclass copies its own state first and is the only part that sees
        // resetOwnedObjects; the branch below is then chosen by runtime type. SimplePolicy is
        // tested before Policy, so an object implementing both is copied as a SimplePolicy. Data
        // of neither type updates only the inherited state. Neither branch touches dirtyStatusId,
        // snapshotTime or the transient flag, so they keep their current values.
        super.setValues(data, resetOwnedObjects);
        if (data instanceof SimplePolicy) {
            SimplePolicy otherSimplePolicy = (SimplePolicy) data;
            setTrustedNetworkId(otherSimplePolicy.getTrustedNetworkId());
            setSourceId(otherSimplePolicy.getSourceId());
            setNotSource(otherSimplePolicy.isNotSource());
            setSourceApplicationId(otherSimplePolicy
                    .getSourceApplicationId());
            setNotSourceApplication(otherSimplePolicy
                    .isNotSourceApplication());
            setDestinationId(otherSimplePolicy.getDestinationId());
            setNotDestination(otherSimplePolicy.isNotDestination());
            setApplicationId(otherSimplePolicy.getApplicationId());
            setNotApplication(otherSimplePolicy.isNotApplication());
            setUserId(otherSimplePolicy.getUserId());
            setNotUser(otherSimplePolicy.isNotUser());
            setAction(otherSimplePolicy.getAction());
            setLogging(otherSimplePolicy.getLogging());
            setRequiredHealthLevel(otherSimplePolicy.getRequiredHealthLevel());
            setDirection(otherSimplePolicy.getDirection());
            setTimeWindowId(otherSimplePolicy.getTimeWindowId());
            setNotTimeWindow(otherSimplePolicy.isNotTimeWindow());
            setIdentified(otherSimplePolicy.getIdentified());
            setRuleOrder(otherSimplePolicy.getRuleOrder());
            setServiceLevelId(otherSimplePolicy.getServiceLevelId());
        } else if (data instanceof Policy) {
            Policy otherPolicy = (Policy) data;
            // Trusted network, source, destination and application are dereferenced without null
            // checks, so a Policy passed here must have all four set.
            setTrustedNetworkId(otherPolicy.getTrustedNetwork().getId());
            setSourceId(otherPolicy.getSource().getId());
            setNotSource(otherPolicy.isNotSource());
            // Source application here, and user, time window and service level below, are
            // optional: when the referenced object is absent, its ID field is stored as 0.
            setSourceApplicationId(otherPolicy.getSourceApplication() != null ?
                    otherPolicy.getSourceApplication().getId() : 0);
            setNotSourceApplication(otherPolicy.isNotSourceApplication());
            setDestinationId(otherPolicy.getDestination().getId());
            setNotDestination(otherPolicy.isNotDestination());
            setApplicationId(otherPolicy.getApplication().getId());
            setNotApplication(otherPolicy.isNotApplication());
            setUserId(otherPolicy.getUser() != null ? otherPolicy
                    .getUser().getId() : 0);
            setNotUser(otherPolicy.isNotUser());
            setAction(otherPolicy.getAction());
            setLogging(otherPolicy.getLogging());
            setRequiredHealthLevel(otherPolicy.getRequiredHealthLevel());
            setDirection(otherPolicy.getDirection());
            setTimeWindowId(otherPolicy.getTimeWindow() != null ?
                    otherPolicy.getTimeWindow().getId() : 0);
            setNotTimeWindow(otherPolicy.isNotTimeWindow());
            setIdentified(otherPolicy.getIdentified());
            setRuleOrder(otherPolicy.getRuleOrder());
            setServiceLevelId(otherPolicy.getServiceLevel() != null ?
                    otherPolicy.getServiceLevel().getId() : 0);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SimplePolicy)) {
            return false;
        }
        SimplePolicy otherPolicy = (SimplePolicy) other;

        // Trusted network ID, dirty status, snapshot time and the transient flag play no part
        // here, so policies that differ only in those compare equal. Any SimplePolicy
        // implementation can match, not just this class.
        return super.equals(otherPolicy)
                && getSourceId() == otherPolicy.getSourceId()
                && isNotSource() == otherPolicy.isNotSource()
                && getSourceApplicationId() == otherPolicy
                        .getSourceApplicationId()
                && isNotSourceApplication() == otherPolicy
                        .isNotSourceApplication()
                && getDestinationId() == otherPolicy.getDestinationId()
                && isNotDestination() == otherPolicy.isNotDestination()
                && getApplicationId() == otherPolicy.getApplicationId()
                && isNotApplication() == otherPolicy.isNotApplication()
                && getUserId() == otherPolicy.getUserId()
                && isNotUser() == otherPolicy.isNotUser()
                && getAction() == otherPolicy.getAction()
                && getLogging() == otherPolicy.getLogging()
                && getRequiredHealthLevel() == otherPolicy
                        .getRequiredHealthLevel()
                && getDirection() == otherPolicy.getDirection()
                && getTimeWindowId() == otherPolicy.getTimeWindowId()
                && isNotTimeWindow() == otherPolicy.isNotTimeWindow()
                && getIdentified() == otherPolicy.getIdentified()
                && getRuleOrder() == otherPolicy.getRuleOrder()
                && getServiceLevelId() == otherPolicy.getServiceLevelId();
    }

    @Override
    public int hashCode() {
        // Starts from the class's hash instead of super.hashCode() and XORs in each compared int.
        // Each true flag adds its own constant, so notSource alone and notUser alone give
        // different results.
        return getClass().hashCode() ^ getSourceId()
                ^ (isNotSource() ? 923875 : 0)
                ^ getSourceApplicationId()
                ^ (isNotSourceApplication() ? 934875 : 0)
                ^ getDestinationId()
                ^ (isNotDestination() ? 956875 : 0)
                ^ getApplicationId()
                ^ (isNotApplication() ? 978875 : 0)
                ^ getUserId()
                ^ (isNotUser() ? 990875 : 0)
                ^ getAction()
                ^ getLogging()
                ^ getRequiredHealthLevel()
                ^ getDirection()
                ^ getTimeWindowId()
                ^ (isNotTimeWindow() ? 900875 : 0)
                ^ getIdentified()
                ^ getRuleOrder()
                ^ getServiceLevelId();
    }

    @Override
    protected Object[] getAuditMessageValues() {
        return null;
    }

    /**
     * appId through userId hold the IDs of referenced objects as copied by setValues; an absent
     * optional reference from a Policy is stored as 0.
     */
    private int appId;
    private int destId;
    private int srcAppId;
    private int srcId;
    private int tnId;
    private int userId;
    /**
     * Held and exposed through accessors only; setValues does not copy it and neither equals nor
     * hashCode reads it.
     */
    private int dirtyStatusId;
    private int requiredHealthLevel;
    /**
     * Like dirtyStatusId, this is reached only through its accessors and is never copied or
     * compared here.
     */
    private Date snapshotTime;
    private int action;
    private int direction;
    private int timeWindowId;
    private int identified;
    private int ruleOrder;
    private int serviceLevelId;
    private int logging;
    /**
     * Each flag pairs with the like-named ID field and is copied and compared alongside it.
     */
    private boolean notSource;
    private boolean notDestination;
    private boolean notApplication;
    private boolean notUser;
    private boolean notSourceApplication;
    private boolean notTimeWindow;
    /**
     * Read and written only through isTransient and setTransient; setValues and equals ignore it.
     */
    private boolean isTransient;

    @Override
    public boolean isTransient() {
        return isTransient;
    }

    @Override
    public void setTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    {
        // An instance initializer runs before every constructor body, so these are the starting
        // values of a new policy. Any values later copied by setValues replace them.
        action = 0;
        direction = 0;
        identified = 2;
        logging = 2;
    }
}
