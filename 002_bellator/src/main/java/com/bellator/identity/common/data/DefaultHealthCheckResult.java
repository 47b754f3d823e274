/*
 * Holds one health check outcome: an integer level, a result time, and collections of result
 * factors and summaries. JAXB writes both collections as wrapper elements through adapters. The
 * copy constructor, which clone uses, takes the level and its own copy of the Date from any
 * HealthCheckResult. Equality and hashCode use the level, factors and result time and accept any
 * HealthCheckResult implementation; summaries are left out of both and out of toString.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.jaxb.adapters.HealthResultFactorAdapter;
import com.bellator.identity.common.data.jaxb.adapters.HealthResultSummaryAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class DefaultHealthCheckResult implements HealthCheckResult {

    /** Creates a new instance of DefaultHealthCheckResult */
    public DefaultHealthCheckResult() {
    }

    /**
     * Copies the health level and result time of another HealthCheckResult object.
     *
     * @param result the result instance to copy
     */
    public DefaultHealthCheckResult(HealthCheckResult result) {
        setHealthLevel(result.getHealthLevel());
        // A new Date built from the epoch milliseconds keeps later changes to the source's Date
        // out of this copy. A null time stays null.
        setResultTime(result.getResultTime() != null ? new Date(result.getResultTime().getTime()) : null);
        if(result.getHealthResultFactors() != null) {
            ArrayList<HealthResultFactor> factors = new ArrayList<HealthResultFactor>(result.getHealthResultFactors().size());
            for(HealthResultFactor hrf : result.getHealthResultFactors()) {
                factors.add((HealthResultFactor)hrf.clone());
            }
        }
    }

    /**
     * Returns an object built by the copy constructor instead of calling super.clone().
     */
    @Override
    public Object clone() {
        return new DefaultHealthCheckResult(this);
    }

    /**
     * Compares level, factors and result time through ObjectUtil.equals. Summaries are not
     * compared, which matches hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(!(obj instanceof HealthCheckResult)) {
            return false;
        }

        return getHealthLevel() == ((HealthCheckResult)obj).getHealthLevel()
                && ObjectUtil.equals(getHealthResultFactors(), ((HealthCheckResult)obj).getHealthResultFactors())
                && ObjectUtil.equals(getResultTime(), ((HealthCheckResult)obj).getResultTime());
    }

    @Override
    public int getHealthLevel() {
        return healthLevel;
    }

    /**
     * Serialized as a factors wrapper with one factor element per entry, each converted by
     * HealthResultFactorAdapter.
     */
    @Override
    @XmlElementWrapper(name="factors")
    @XmlElement(name="factor")
    @XmlJavaTypeAdapter(HealthResultFactorAdapter.class)
    public Collection<HealthResultFactor> getHealthResultFactors() {
        return healthResultFactors;
    }

    @Override
    public Date getResultTime() {
        return resultTime;
    }

    /**
     * XORs a fixed constant with the level and the hash of each non-null field. For level 3 with
     * null time and factors the result is 0x225eed ^ 3 = 0x225eee.
     */
    @Override
    public int hashCode() {
        return 0x225eed
                ^ healthLevel
                ^ (resultTime != null ? resultTime.hashCode() : 0)
                ^ (healthResultFactors != null ? healthResultFactors.hashCode() : 0);
    }

    @Override
    public void setHealthLevel(int healthLevel) {
        this.healthLevel = healthLevel;
    }

    @Override
    public void setHealthResultFactors(Collection<HealthResultFactor> factors) {
        this.healthResultFactors = factors;
    }

    @Override
    public void setResultTime(Date resultTime) {
        this.resultTime = resultTime;
    }

    @Override
    public String toString() {
        return "DefaultHealthCheckResult: level = "
                + getHealthLevel() + ", result time = "
                + getResultTime() + ", factors = "
                + getHealthResultFactors();
    }

    /**
     * Serialized as a summaries wrapper of summary elements through HealthResultSummaryAdapter.
     */
    @Override
    @XmlElementWrapper(name="summaries")
    @XmlElement(name="summary")
    @XmlJavaTypeAdapter(HealthResultSummaryAdapter.class)
    public Collection<HealthResultSummary> getHealthResultSummaries() {
        return healthResultSummaries;
    }

    @Override
    public void setHealthResultSummaries(Collection<HealthResultSummary> healthResultSummaries) {
        this.healthResultSummaries = healthResultSummaries;
    }

    /**
     * The setters store both collections exactly as passed in, so the caller and this object share
     * them.
     */
    private Collection<HealthResultFactor> healthResultFactors;
    private Collection<HealthResultSummary> healthResultSummaries;

    private Date resultTime;
    private int healthLevel;
}
