package com.bellator.identity.common.data.stats;

/**
 * Writes are operations that write data to the storage array. The number of writes can be broken down by level.
 */
public class FileWriteDetail implements Statistic {

    /**
     * The file associated with the set of statistics.
     */
    private String  path;
    /**
     * The disk associated with the set of statistics.
     */
    private String  disk;
    /**
     * The device associated with the set of statistics.
     */
    private String  device;
    /**
     * The number of file writes.
     */
    private Integer writeCount;
    /**
     * The total number of KB written.
     */
    private Double  writeKBTotal;
    /**
     * The observed KB write rate.
     */
    private Double  writeKBPerSec;
    /**
     * The observed IO response time.
     */
    private Float   responseMs;
    /**
     * The observed IO write rate
     */
    private Float   writeIops;

    /**
     * The breakdown level returned for the file write statistics.
     */
    public enum Level {
        /**
         * Runs from no breakdown to the finest, per-file breakdown. No field in this class records
         * which level a record was taken at.
         */
        NONE, DISK, VOLUME, FOLDER, FILE
    };

    /**
     * Which processes (user, system or all) to include in the writes.
     */
    public enum ProcessOwner {
        /**
         * No field in this class records which owner a record covers either.
         */
        USER, SYSTEM, ALL
    };

    /**
     * @return the responseMs
     */
    public Float getResponseMs() {
        // All values are boxed and stay null until set. Unboxing an unset value into a float or
        // double throws NullPointerException.
        return responseMs;
    }

    /**
     * @param responseMs the responseMs to set
     */
    public void setResponseMs( Float responseMs ) {
        this.responseMs = responseMs;
    }

    /**
     * @return the writeIops
     */
    public Float getWriteIops() {
        return writeIops;
    }

    /**
     * @param writeIops the writeIops to set
     */
    public void setWriteIops( Float writeIops ) {
        this.writeIops = writeIops;
    }

    /**
     * @return the writeKBPerSec
     */
    public Double getWriteKBPerSec() {
        // Nothing here ties the rate to writeKBTotal or writeCount. Each is set on its own, so
        // they need not agree.
        return writeKBPerSec;
    }

    /**
     * @param writeKBPerSec the writeKBPerSec to set
     */
    public void setWriteKBPerSec( Double writeKBPerSec ) {
        this.writeKBPerSec = writeKBPerSec;
    }

    /**
     * @return the writeKBTotal
     */
    public Double getWriteKBTotal() {
        return writeKBTotal;
    }

    /**
     * @param writeKBTotal the writeKBTotal to set
     */
    public void setWriteKBTotal( Double writeKBTotal ) {
        this.writeKBTotal = writeKBTotal;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath( String path ) {
        this.path = path;
    }

    /**
     * @return the disk
     */
    public String getDisk() {
        return disk;
    }

    /**
     * @param disk the disk to set
     */
    public void setDisk( String disk ) {
        this.disk = disk;
    }

    /**
     * @return the device
     */
    public String getDevice() {
        return device;
    }

    /**
     * @param device the device to set
     */
    public void setDevice( String device ) {
        this.device = device;
    }

    /**
     * @return the writeCount
     */
    public Integer getWriteCount() {
        return writeCount;
    }

    /**
     * @param writeCount the writeCount to set
     */
    public void setWriteCount( Integer writeCount ) {
        this.writeCount = writeCount;
    }

}
