/*
 * Holds one display's make, model, serial number, size, manufacture year, type, pixel densities,
 * screen size and dimensions as a mutable bean. All copying goes through setValues, and clone
 * creates an empty instance and fills it through that method. Getters marked AffectsEquals and
 * AffectsHashCode pick the values the base classes use, and getHashCodeExcludeFields gives those
 * classes the field names to skip. A Gson instance built to require @Expose writes and reads only
 * the annotated fields, which leaves out dimensions and id.
 */
package com.bellator.identity.common.data;

import com.google.gson.annotations.Expose;
import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

public class DisplayInformation extends AbstractJsonSerializable<DisplayInformation> implements Serializable,
        Cloneable, Identifiable<Integer>, Mutable<DisplayInformation> {
    /**
     * The type is the mutable java.awt.Dimension, and setDimensions keeps the caller's object, so
     * changing that object's width or height later also changes this record.
     */
    private Dimension dimensions;
    private Integer id;
    @Expose
    private String model;
    @Expose
    private String make;
    @Expose
    private String serialNumber;
    @Expose
    private Short sizeInches;
    @Expose
    private boolean active;
    @Expose
    private Short yearManufactured;
    @Expose
    private String type;
    @Expose
    private Float pixelsPerXLogicalInch;
    @Expose
    private Float pixelsPerYLogicalInch;
    @Expose
    private Float screenHeight;
    @Expose
    private Float screenWidth;

    @AffectsEquals
    @AffectsHashCode
    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @AffectsEquals
    @AffectsHashCode
    public Short getSizeInches() {
        return sizeInches;
    }

    public void setSizeInches(Short sizeInches) {
        this.sizeInches = sizeInches;
    }

    @AffectsEquals
    @AffectsHashCode
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @AffectsEquals
    @AffectsHashCode
    public Short getYearManufactured() {
        return yearManufactured;
    }

    public void setYearManufactured(Short yearManufactured) {
        this.yearManufactured = yearManufactured;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @AffectsEquals
    @AffectsHashCode
    public Float getPixelsPerXLogicalInch() {
        return pixelsPerXLogicalInch;
    }

    public void setPixelsPerXLogicalInch(Float pixelsPerXLogicalInch) {
        this.pixelsPerXLogicalInch = pixelsPerXLogicalInch;
    }

    @AffectsEquals
    @AffectsHashCode
    public Float getPixelsPerYLogicalInch() {
        return pixelsPerYLogicalInch;
    }

    public void setPixelsPerYLogicalInch(Float pixelsPerYLogicalInch) {
        this.pixelsPerYLogicalInch = pixelsPerYLogicalInch;
    }

    @AffectsEquals
    @AffectsHashCode
    public Float getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(Float screenHeight) {
        this.screenHeight = screenHeight;
    }

    @AffectsEquals
    @AffectsHashCode
    public Float getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(Float screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * Returns a fixed-size list from Arrays.asList that holds only "id", so callers can read it,
     * but adding to it throws UnsupportedOperationException.
     */
    @Override
    protected Collection<String> getHashCodeExcludeFields() {
        return Arrays.asList("id");
    }

    @AffectsEquals
    @AffectsHashCode
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @AffectsEquals
    @AffectsHashCode
    public Dimension getDimensions() {
        return dimensions;
    }

    public void setDimensions(Dimension dimensions) {
        this.dimensions = dimensions;
    }

    /**
     * Copies through setValues, so any field added to the class must also be copied there, or
     * clones will leave it null or false. References are shared: the clone and this object point
     * at the same Dimension.
     */
    @Override
    public DisplayInformation clone() {
        DisplayInformation newInfo = new DisplayInformation();
        newInfo.setValues(this);
        return newInfo;
    }

    /**
     * Assigns each of the 13 fields from src, id included, by plain assignment. A null src throws
     * NullPointerException at the first call.
     */
    @Override
    public void setValues(DisplayInformation src) {
        setId(src.getId());
        setDimensions(src.getDimensions());
        setModel(src.getModel());
        setMake(src.getMake());
        setSerialNumber(src.getSerialNumber());
        setSizeInches(src.getSizeInches());
        setActive(src.isActive());
        setYearManufactured(src.getYearManufactured());
        setType(src.getType());
        setPixelsPerXLogicalInch(src.getPixelsPerXLogicalInch());
        setPixelsPerYLogicalInch(src.getPixelsPerYLogicalInch());
        setScreenHeight(src.getScreenHeight());
        setScreenWidth(src.getScreenWidth());
    }
}
