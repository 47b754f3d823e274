package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * One printer known to a host: its name, driver, location, print server and whether it is local
 * or on the network.
 */
public class PrinterDetails extends AbstractObject implements Serializable, Cloneable, Identifiable<Integer>, Mutable<PrinterDetails> {

    private Integer id;
    private String name;
    private String driver;
    private String location;
    private String server;
    private PrinterType type;

    /**
     * Builds a new record through setValues; every field is immutable, so nothing is shared that
     * either side could change.
     */
    @Override
    public PrinterDetails clone() {
        PrinterDetails newInfo = new PrinterDetails();
        newInfo.setValues(this);
        return newInfo;
    }

    /**
     * Copies every field of src, the id included.
     */
    @Override
    public void setValues(PrinterDetails src) {
        setId(src.getId());
        setName(src.getName());
        setDriver(src.getDriver());
        setLocation(src.getLocation());
        setServer(src.getServer());
        setType(src.getType());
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public PrinterType getType() {
        return type;
    }

    public void setType(PrinterType type) {
        this.type = type;
    }
}
