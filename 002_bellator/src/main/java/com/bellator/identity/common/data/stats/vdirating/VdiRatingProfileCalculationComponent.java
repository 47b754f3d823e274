/*
 * Describes one rating criterion: the axis it scores, its thresholds, comparison and weight, and
 * either a script expression with its language or a calculator class. VdiRatingProfile reads these
 * fields to pick, run and weight a calculator. Equality, hash code and toString come from
 * ObjectUtil working on the annotated getters, and copy and clone assign every field across.
 */
package com.bellator.identity.common.data.stats.vdirating;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.Copyable;
import com.bellator.identity.common.data.Identifiable;
import com.bellator.identity.common.data.VersionedObject;

import java.io.Serializable;

public class VdiRatingProfileCalculationComponent implements Serializable, Cloneable, Identifiable<Integer>, VersionedObject, Copyable<VdiRatingProfileCalculationComponent> {

    private Integer id;
    private Integer version;
    /**
     * Passed unchanged, null included, to calculateRating alongside fairThreshold and the
     * comparison.
     */
    private Double poorThreshold;
    private Double fairThreshold;
    private String additionalInformation;
    /**
     * Used only when no expression is defined; the profile then creates an instance of this class
     * by reflection on every rating call.
     */
    @Deprecated
    private Class<VdiRatingProfileCalculator> calculatorClass;
    private VdiRatingProfileAxis axis;
    /**
     * ADDITIONAL_INFO makes the profile run this component even when its weight is null or zero;
     * the value is also handed to the calculator.
     */
    private VdiRatingProfileCalculatorComparison comparison;
    /**
     * Multiplies the calculator's integer result in the profile's sum, so a weight of 0.5 on a
     * result of 3 adds 1.5. A null, zero or negative weight skips the component unless the
     * comparison is ADDITIONAL_INFO.
     */
    private Float weight;
    private String name;
    /**
     * When StringUtil.defined accepts this value, the profile builds a script calculator from it
     * and ignores calculatorClass.
     */
    private String expression;
    /**
     * Selects the script language used with expression; the profile maps GROOVY and JAVASCRIPT. A
     * null value combined with a defined expression ends in NullPointerException.
     */
    private VdiRatingProfileCalculationComponentExpressionType expressionType;

    public VdiRatingProfileCalculationComponent() {
    }

    /**
     * src must not be null; every field is taken from it through copy().
     */
    public VdiRatingProfileCalculationComponent(VdiRatingProfileCalculationComponent src) {
        copy(src, this);
    }

    /**
     * @return the expression
     */
    @AffectsEquals
    @AffectsHashCode
    public String getExpression() {
        return expression;
    }

    /**
     * @param expression the expression to set
     */
    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * @return the expressionType
     */
    @AffectsEquals
    @AffectsHashCode
    public VdiRatingProfileCalculationComponentExpressionType getExpressionType() {
        return expressionType;
    }

    /**
     * @param expressionType the expressionType to set
     */
    public void setExpressionType(VdiRatingProfileCalculationComponentExpressionType expressionType) {
        this.expressionType = expressionType;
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
     * @return the comparison
     */
    @AffectsEquals
    @AffectsHashCode
    public VdiRatingProfileCalculatorComparison getComparison() {
        return comparison;
    }

    /**
     * @param comparison the comparison to set
     */
    public void setComparison(VdiRatingProfileCalculatorComparison comparison) {
        this.comparison = comparison;
    }

    /**
     * @return the additionalInformation
     */
    @AffectsEquals
    @AffectsHashCode
    public String getAdditionalInformation() {
        return additionalInformation;
    }

    /**
     * @param additionalInformation the additionalInformation to set
     */
    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    /**
     * @return the axis
     */
    @AffectsEquals
    @AffectsHashCode
    public VdiRatingProfileAxis getAxis() {
        return axis;
    }

    /**
     * @param axis the axis to set
     */
    public void setAxis(VdiRatingProfileAxis axis) {
        this.axis = axis;
    }

    /**
     * @return the calculatorClass
     * @deprecated Prefer using expressions
     */
    @AffectsEquals
    @AffectsHashCode
    @Deprecated
    public Class<VdiRatingProfileCalculator> getCalculatorClass() {
        return calculatorClass;
    }

    /**
     * @param calculatorClass the calculatorClass to set
     * @deprecated Prefer using expressions
     */
    @Deprecated
    public void setCalculatorClass(Class<VdiRatingProfileCalculator> calculatorClass) {
        this.calculatorClass = calculatorClass;
    }

    /**
     * @return the poorThreshold
     */
    @AffectsEquals
    @AffectsHashCode
    public Double getPoorThreshold() {
        return poorThreshold;
    }

    /**
     * @param poorThreshold the poorThreshold to set
     */
    public void setPoorThreshold(Double poorThreshold) {
        this.poorThreshold = poorThreshold;
    }

    /**
     * @return the fairThreshold
     */
    @AffectsEquals
    @AffectsHashCode
    public Double getFairThreshold() {
        return fairThreshold;
    }

    /**
     * @param fairThreshold the fairThreshold to set
     */
    public void setFairThreshold(Double fairThreshold) {
        this.fairThreshold = fairThreshold;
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
     * All twelve getters carry AffectsEquals and AffectsHashCode, so equality and hash code,
     * delegated to ObjectUtil, are flagged to cover every field, id and version included.
     */
    @Override
    public int hashCode() {
        return ObjectUtil.hashCodeViaAnnotations(this);
    }

    @Override
    public boolean equals(Object obj) {
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }

    @Override
    public String toString() {
        // Exceptions from ObjectUtil become their localized message, which may be null.
        try {
            return ObjectUtil.toString(this);
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public VdiRatingProfileCalculationComponent clone() {
        // Built through copy rather than super.clone. Every field is an immutable value, an enum
        // constant or a Class reference, so field-by-field assignment already gives an independent
        // object.
        VdiRatingProfileCalculationComponent newCc = new VdiRatingProfileCalculationComponent();

        copy(this, newCc);
        return newCc;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void copy(VdiRatingProfileCalculationComponent src, VdiRatingProfileCalculationComponent dest) {
        // Copies all twelve fields. A field added to this class must be added here too, or clone,
        // the copy constructor and VdiRatingProfile's component copying will drop it.
        dest.setId(src.getId());
        dest.setVersion(src.getVersion());
        dest.setCalculatorClass(src.getCalculatorClass());
        dest.setAxis(src.getAxis());
        dest.setFairThreshold(src.getFairThreshold());
        dest.setPoorThreshold(src.getPoorThreshold());
        dest.setAdditionalInformation(src.getAdditionalInformation());
        dest.setComparison(src.getComparison());
        dest.setWeight(src.getWeight());
        dest.setName(src.getName());
        dest.setExpression(src.getExpression());
        dest.setExpressionType(src.getExpressionType());
    }

    /**
     * @return the weight
     */
    @AffectsEquals
    @AffectsHashCode
    public Float getWeight() {
        return weight;
    }

    /**
     * @param weight the weight to set
     */
    public void setWeight(Float weight) {
        this.weight = weight;
    }
}
