/*
 * Holds one disk's values in nullable wrapper fields behind plain accessors, so any of them can be
 * absent. setValues overwrites an existing instance from another record, and the hash
 * configuration leaves the id out so that records compare by their content. A field added here is
 * copied only if setValues is extended to set it too.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * One disk of a host: its identity, interface and media, capacity in KB, rotational speed and
 * number of partitions.
 */
public class DiskInformation extends AbstractObject implements Serializable, Identifiable<Integer>, Mutable<DiskInformation> {

    private Integer id;
    private String name;
    private String make;
    private String model;
    private String serialNumber;
    private String interfaceType;
    private String type;
    private String mediaType;
    /**
     * Long rather than Integer, so capacities above Integer.MAX_VALUE KB (2,147,483,647 KB, about
     * 2 TB) still fit.
     */
    private Long capacityKb;
    private Integer rotationalSpeed;
    private Integer partitionCount;

    /**
     * Copies every field of src, the id included.
     */
    @Override
    public void setValues(DiskInformation src) {
        // A null src throws NullPointerException at this first call, before any field has changed.
        // Passing this object itself leaves every field as it was.
        setId(src.getId());
        setName(src.getName());
        setMake(src.getMake());
        setModel(src.getModel());
        setSerialNumber(src.getSerialNumber());
        setInterfaceType(src.getInterfaceType());
        setType(src.getType());
        setMediaType(src.getMediaType());
        setCapacityKb(src.getCapacityKb());
        setRotationalSpeed(src.getRotationalSpeed());
        setPartitionCount(src.getPartitionCount());
    }

    /**
     * The id is left out, so that a reported record and the stored one with the same values hash
     * alike whatever their ids.
     */
    @Override
    protected Collection<String> getHashCodeExcludeFields() {
        // Arrays.asList gives a new fixed-size list on each call, so adding to the returned
        // collection throws UnsupportedOperationException.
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public Long getCapacityKb() {
        return capacityKb;
    }

    public void setCapacityKb(Long capacityKb) {
        this.capacityKb = capacityKb;
    }

    public Integer getRotationalSpeed() {
        return rotationalSpeed;
    }

    public void setRotationalSpeed(Integer rotationalSpeed) {
        this.rotationalSpeed = rotationalSpeed;
    }

    public Integer getPartitionCount() {
        return partitionCount;
    }

    public void setPartitionCount(Integer partitionCount) {
        this.partitionCount = partitionCount;
    }
}
