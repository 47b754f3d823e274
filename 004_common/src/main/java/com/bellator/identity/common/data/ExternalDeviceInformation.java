package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * An external device attached to a host: its kind and the description it reports.
 */
public class ExternalDeviceInformation extends AbstractObject implements Serializable, Cloneable, Identifiable<Integer>, Mutable<ExternalDeviceInformation> {

    private Integer id;
    private ExternalDeviceType type;
    private String description;

    /**
     * Builds a new record through setValues; every field is immutable, so nothing is shared that
     * either side could change.
     */
    @Override
    public ExternalDeviceInformation clone() {
        ExternalDeviceInformation newInfo = new ExternalDeviceInformation();
        newInfo.setValues(this);
        return newInfo;
    }

    /**
     * Copies every field of src, the id included.
     */
    @Override
    public void setValues(ExternalDeviceInformation src) {
        setId(src.getId());
        setType(src.getType());
        setDescription(src.getDescription());
    }

    /**
     * The id is left out, so that a reported record and the stored one with the same values hash
     * alike whatever their ids.
     */
    @Override
    protected Collection<String> getHashCodeExcludeFields() {
        return Arrays.asList("id");
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public ExternalDeviceType getType() {
        return type;
    }

    public void setType(ExternalDeviceType type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
