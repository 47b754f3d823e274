/*
 * Holds a discount percent and a minimum unit quantity as two plain int fields. Both start at
 * Integer.MIN_VALUE to mark them unset, and the setters accept any int without checks.
 */
package com.bellator.identity.imanager.backend.service.api;

public class ChargePlanDiscountRate {

    private int discountPercent;
    private int minimumUnitQuantity;
    
    public ChargePlanDiscountRate() {
        discountPercent = Integer.MIN_VALUE;
        minimumUnitQuantity = Integer.MIN_VALUE;
    }
    
    public int getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(final int discountPercent) {
        this.discountPercent = discountPercent;
    }

    public int getMinimumUnitQuantity() {
        return minimumUnitQuantity;
    }

    public void setMinimumUnitQuantity(final int minimumUnitQuantity) {
        this.minimumUnitQuantity = minimumUnitQuantity;
    }
}
