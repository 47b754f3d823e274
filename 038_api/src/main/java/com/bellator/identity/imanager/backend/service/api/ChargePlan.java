/*
 * Holds one charge plan as a plain bean: a name, a unit cost in a currency for a quantity of a
 * metered unit, and a set of discount rates. The XFire Aegis annotation on getName marks the name
 * as a required, non-nillable element in the XML binding.
 */
package com.bellator.identity.imanager.backend.service.api;

import java.util.HashSet;
import java.util.Set;

import org.codehaus.xfire.aegis.type.java5.XmlElement;

public class ChargePlan {

    public enum MeterFactorType {
        PER_CONNECTION_COUNT,
        PER_CONNECTION_HOUR,
        PER_CONNECTION_MINUTE,
        PER_CONNECTION_SECOND,
        PER_BANDWIDTH_GB,
        PER_BANDWIDTH_MB,
    }
    
    public enum CurrencyType {
        USD, 
        EUR,
    }

    private String name;
    private CurrencyType unitCurrencyCode;
    private float unitCost;
    private int unitQuantity;
    private MeterFactorType unitMeter;
    /**
     * Starts as an empty HashSet, so a new plan has no discounts. The getter returns this live
     * set, and the setter replaces it outright, null included. ChargePlanDiscountRate keeps Object
     * identity equality, so two rates with equal values both stay in the set.
     */
    private Set<ChargePlanDiscountRate> discountRates = new HashSet<ChargePlanDiscountRate>();
    
    public ChargePlan() {
        // sentinel values marking cost and quantity as not set
        unitCost = -2.1474836E09F;
        unitQuantity = Integer.MIN_VALUE;
        // Currency defaults to USD, while name and unitMeter stay null until set.
        unitCurrencyCode = CurrencyType.USD;
    }
    
    @XmlElement(nillable=false, minOccurs="1")
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public CurrencyType getUnitCurrencyCode() {
        return unitCurrencyCode;
    }

    public void setUnitCurrencyCode(final CurrencyType unitCurrencyCode) {
        this.unitCurrencyCode = unitCurrencyCode;
    }

    public float getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(final float unitCost) {
        this.unitCost = unitCost;
    }

    public int getUnitQuantity() {
        return unitQuantity;
    }

    public void setUnitQuantity(final int unitQuantity) {
        this.unitQuantity = unitQuantity;
    }

    public MeterFactorType getUnitMeter() {
        return unitMeter;
    }

    public void setUnitMeter(final MeterFactorType unitMeter) {
        this.unitMeter = unitMeter;
    }

    public Set<ChargePlanDiscountRate> getDiscountRates() {
        return discountRates;
    }

    public void setDiscountRates(final Set<ChargePlanDiscountRate> cpDiscountRates) {
        this.discountRates = cpDiscountRates;
    }
}
