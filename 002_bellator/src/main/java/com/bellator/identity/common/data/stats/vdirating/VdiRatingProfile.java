/*
 * Holds a named, versioned set of weighted calculation components and turns a SummaryReport into
 * X-axis, Y-axis and overall ratings. An axis rating filters the shared component collection by
 * axis and builds a calculator for each active component, from its script expression or else its
 * calculator class. It sums result times weight and caps the total at 3, unless a calculator
 * claims an override, in which case that result is returned alone. The overall rating passes both
 * axis results to an Averager. Copy and clone give the copy its own component clones and Date.
 */
package com.bellator.identity.common.data.stats.vdirating;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.Averager;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.Copyable;
import com.bellator.identity.common.data.Identifiable;
import com.bellator.identity.common.data.VersionedObject;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.vdirating.calculators.ScriptVdiRatingProfileCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class VdiRatingProfile extends LoggingObject implements Serializable, Cloneable, Identifiable<Integer>, VersionedObject, Copyable<VdiRatingProfile> {

    public final static float POOR_FAIR_THRESHOLD = 1.75f;
    public final static float FAIR_GOOD_THRESHOLD = 2.75f;

    private Integer id;
    private String name;
    private Date creationTime;
    private Integer version;
    /**
     * One collection serves both axes, and each rating call filters it by axis. Collection order
     * is therefore the order calculators run, and the first overriding one wins. The rating
     * methods treat null as an empty collection.
     */
    private Collection<VdiRatingProfileCalculationComponent> calculationComponents;

    private String additionalInformation;

    public VdiRatingProfile() {
    }

    /**
     * src must not be null; copy() clones each component and the creation date, so later edits to
     * either profile stay separate.
     */
    public VdiRatingProfile(VdiRatingProfile src) {
        copy(src, this);
    }

    /**
     * @return the calculationComponents
     */
    @AffectsEquals
    @AffectsHashCode
    public Collection<VdiRatingProfileCalculationComponent> getCalculationComponents() {
        return calculationComponents;
    }

    /**
     * @param calculationComponents the calculationComponents to set
     */
    public void setCalculationComponents(Collection<VdiRatingProfileCalculationComponent> calculationComponents) {
        this.calculationComponents = calculationComponents;
    }

    /**
     * @return the name
     */
    @AffectsEquals
    @AffectsHashCode
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the id
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public Integer getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return the creationTime
     */
    @AffectsEquals
    @AffectsHashCode
    public Date getCreationTime() {
        return creationTime;
    }

    /**
     * @param creationTime the creationTime to set
     */
    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * @return the version
     */
    @AffectsEquals
    @AffectsHashCode
    public Integer getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Null stays null; otherwise a new ArrayList in source iteration order holds a clone of each
     * component, so a null element throws NullPointerException.
     */
    private Collection<VdiRatingProfileCalculationComponent> copyCalculationComponents(Collection<VdiRatingProfileCalculationComponent> srcCol) {
        Collection<VdiRatingProfileCalculationComponent> newCol = null;

        if (srcCol != null) {
            newCol = new ArrayList<>(srcCol.size());

            for (VdiRatingProfileCalculationComponent vcc : srcCol) {
                newCol.add(vcc.clone());
            }
        }

        return newCol;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void copy(VdiRatingProfile src, VdiRatingProfile dest) {

        dest.setName(src.getName());
        // Date is mutable, so a fresh Date with the same millisecond value keeps the two profiles
        // from sharing one instance.
        dest.setCreationTime(src.getCreationTime() != null ? new Date(src.getCreationTime().getTime()) : null);
        dest.setId(src.getId());
        dest.setVersion(src.getVersion());
        dest.setCalculationComponents(copyCalculationComponents(src.getCalculationComponents()));
        dest.setAdditionalInformation(src.getAdditionalInformation());
    }

    /**
     * @inheritDoc
     */
    @Override
    public VdiRatingProfile clone() {
        VdiRatingProfile newProfile = new VdiRatingProfile();
        copy(this, newProfile);

        return newProfile;
    }

    @Override
    public int hashCode() {
        // Delegated to ObjectUtil. The getters for id, name, creation time, version, components
        // and additional information carry AffectsEquals and AffectsHashCode, and a new field's
        // getter needs both annotations to be flagged alike.
        return ObjectUtil.hashCodeViaAnnotations(this);
    }

    @Override
    public boolean equals(Object obj) {
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }

    @Override
    public String toString() {
        // Any exception from ObjectUtil is turned into its localized message, which may itself be
        // null.
        try {
            return ObjectUtil.toString(this);
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
    }

    /**
     * Maps an expression language to a script calculator named by its engine string, GROOVY to
     * "groovy" and JAVASCRIPT to "javascript". A type with no case throws
     * IllegalArgumentException, and a null type throws NullPointerException from the switch.
     */
    private VdiRatingProfileCalculator getCalculatorForExpressionType(VdiRatingProfileCalculationComponentExpressionType type, String expression) {
        VdiRatingProfileCalculator calculator = null;

        switch (type) {
            case GROOVY:
                calculator = new ScriptVdiRatingProfileCalculator("groovy", expression);
                break;
            case JAVASCRIPT:
                calculator = new ScriptVdiRatingProfileCalculator("javascript", expression);
                break;

            default:
                throw new IllegalArgumentException("Calculator for expression type "+type+" not mapped");
        }
        return calculator;
    }

    /**
     * Sums calculationResult times weight, in collection order, over every component that has a
     * positive weight or uses the ADDITIONAL_INFO comparison, then caps the sum at 3. A null or
     * all-skipped list yields 3. For example, results 3 and 2 with weights 0.5 and 0.5 give 1.5 +
     * 1.0 = 2.5. Weights 1 and 1 with results 3 and 3 give 6, which is capped to 3. There is no
     * lower bound.
     */
    private Float getVdiRatingForComponents(SummaryReport report, Collection<VdiRatingProfileCalculationComponent> comps) {

        if (isDebugEnabled()) {
            debug("Calculating rating for report over components: " + comps);
        }
        Float rating = null;
        if (comps != null) {
            VdiRatingProfileCalculator calculator = null;

            for (VdiRatingProfileCalculationComponent vccComp : comps) {
                // An ADDITIONAL_INFO component runs even with a null or zero weight, so it can
                // still trigger an override. A null weight adds nothing to the sum, so such a
                // component running alone without overriding yields 0.
                if ((vccComp.getWeight() != null && vccComp.getWeight() > 0) || (vccComp.getComparison() == VdiRatingProfileCalculatorComparison.ADDITIONAL_INFO)) {
                    try {
                        // A defined expression takes precedence over the calculator class. Without
                        // one, the class is instantiated by reflection and needs an accessible
                        // no-arg constructor. A null class throws NullPointerException, which is
                        // not caught below.
                        if (!StringUtil.defined(vccComp.getExpression())) {
                            calculator = vccComp.getCalculatorClass().newInstance();
                        } else {
                            calculator = getCalculatorForExpressionType(vccComp.getExpressionType(), vccComp.getExpression());
                        }

                        if (isTraceEnabled()) {
                            trace("Running calculator: " + calculator + ", weight: " + vccComp.getWeight());
                        }

                        int calculationResult = calculator.calculateRating(report, vccComp.getPoorThreshold(), vccComp.getFairThreshold(), vccComp.getAdditionalInformation(), vccComp.getComparison());
                        if (isTraceEnabled()) {
                            trace("Result is: "+calculationResult);
                        }

                        // If any of the calculators overrides all other calculators, return the value
                        if (calculator.doOverrideAllCalculators(calculationResult)) {
                            if (isDebugEnabled()) {
                                debug("Calculator "+calculator+" overrides all other calculators.  Returning "+calculationResult);
                            }

                            return Float.valueOf(calculationResult);
                        } else {
                            // The rating stays null until some component completes. A list where
                            // every component was skipped or failed to instantiate therefore falls
                            // through to the default of 3 rather than 0.
                            if (rating == null) {
                                rating = Float.valueOf(0);
                            }
                            if (vccComp.getWeight() != null) {
                                rating += (calculationResult * vccComp.getWeight());
                            }

                            if (isTraceEnabled()) {
                                trace("Overall rating is now: "+rating);
                            }
                        }
                    } catch (InstantiationException e) {
                        warn("Error calculating vdi rating.  Calculation class " + vccComp.getCalculatorClass() + " could not be instantiated", e);
                    } catch (IllegalAccessException e) {
                        warn("Error calculating vdi rating.  Calculation class " + vccComp.getCalculatorClass() + " could not be instantiated", e);
                    }
                } else {
                    if (isDebugEnabled()) {
                        debug("Ignoring component "+vccComp+" as the weighting is not defined or 0");
                    }
                }
            }
        }
        if (isDebugEnabled()) {
            debug("Rating is: "+rating);
        }
        // A null rating means no component contributed and yields 3; otherwise the sum is capped,
        // so 3.4 becomes 3 while 1.2 stays 1.2.
        return rating != null ? Math.min(rating, 3) : 3;
    }

    /**
     * Keeps components whose axis is the same enum constant as the argument, in collection order.
     * A null collection gives an empty list, and a component with a null axis matches neither X
     * nor Y.
     */
    private Collection<VdiRatingProfileCalculationComponent> getCalculationComponentsForAxis(VdiRatingProfileAxis axis) {
        Collection<VdiRatingProfileCalculationComponent> axisComponents = new ArrayList<>(getCalculationComponents() != null ? getCalculationComponents().size() : 0);
        if (getCalculationComponents() != null) {
            for (VdiRatingProfileCalculationComponent comp : getCalculationComponents()) {
                if (comp.getAxis() == axis) {
                    axisComponents.add(comp);
                }
            }
        }
        return axisComponents;

    }

    public Float getXAxisVdiRating(SummaryReport report) {
        return getVdiRatingForComponents(report, getCalculationComponentsForAxis(VdiRatingProfileAxis.X));
    }

    public Float getYAxisVdiRating(SummaryReport report) {
        return getVdiRatingForComponents(report, getCalculationComponentsForAxis(VdiRatingProfileAxis.Y));
    }

    /**
     * Each axis is calculated afresh here, independently of any earlier axis call, and both
     * results go to the Averager. Neither result is null, since the axis methods always return a
     * value.
     */
    public Float getOverallVdiRating(SummaryReport report) {
        Averager averager = new Averager();

        averager.add(getXAxisVdiRating(report));
        averager.add(getYAxisVdiRating(report));

        return averager.getAverage().floatValue();
    }

    /**
     * Gets the VdiRatingProfileCalculationComponent object associated with the specified VdiRatingProfileCalculator
     * @param componentCalculatorClass
     * @return
     */
    public VdiRatingProfileCalculationComponent getProfileComponentByClass(Class componentCalculatorClass) {
        // Returns the first component whose calculator class is the same Class object, whatever
        // its axis, or null. Unlike the rating methods, this needs a non-null component
        // collection, since iterating null throws NullPointerException.
        for (VdiRatingProfileCalculationComponent comp : getCalculationComponents()) {
            if (comp.getCalculatorClass() == componentCalculatorClass) {
                return comp;
            }
        }

        return null;
    }

    public VdiRatingProfileCalculationComponent getProfileComponentByClass(Class componentCalculatorClass, VdiRatingProfileAxis axis) {
        for (VdiRatingProfileCalculationComponent comp : getCalculationComponents()) {
            if (comp.getCalculatorClass() == componentCalculatorClass && comp.getAxis() == axis) {
                return comp;
            }
        }

        return null;
    }

    /**
     * Each axis's calculators run twice per call: once for its own field and again inside
     * getOverallVdiRating. The axis results are never null, so unboxing them into the float
     * setters cannot fail.
     */
    public VdiRatingProfileCalculation getVdiRatings(SummaryReport report) {
        VdiRatingProfileCalculation calculation = new VdiRatingProfileCalculation();
        calculation.setXAxisRating(getXAxisVdiRating(report));
        calculation.setYAxisRating(getYAxisVdiRating(report));
        calculation.setOverallRating(getOverallVdiRating(report));

        return calculation;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }
}
