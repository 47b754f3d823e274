package com.bellator.identity.common.data;

import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * Statistics relating to all the rollup data.
 */
@XmlType(name="RollupDataStatistics")
public class RollupDataStatistics {
    /**
     * Stays 0 until setNumDays is called.
     */
    private int numDays;
    /**
     * Stays null until set. The array itself is stored and returned, so a caller that changes its
     * elements changes this object. The number of elements is not checked.
     */
    private Date[] dateRange;
    /**
     * Read together with sizeUnit. For example, 2.5 with unit "MB" means 2.5 megabytes.
     */
    private double sizeOfTables;
    /**
     * Bytes are the default, so a size set without a unit is read as bytes.
     */
    private String sizeUnit = "B";
    /**
     * Stays null until setTimeUnit is called.
     */
    private ChronoUnit timeUnit;
    
    /**
     * Returns the date range that the rollup data is from.
     * 
     * @return the date range that the rollup data is from.
     */
    public Date[] getDateRange() {
        // Returns the stored array, not a copy.
        return dateRange;
    }
    
    /**
     * Sets the date range that the rollup data is from.
     * 
     * @param dateRange the date range that the rollup data is from.
     */
    public void setDateRange(Date[] dateRange) {
        // Stores the caller's array by reference.
        this.dateRange = dateRange;
    }

    /**
     * Returns the size of all the rollup data tables.
     * 
     * @return the size of all the rollup data  tables.
     */
    public double getSizeOfTables() {
        return sizeOfTables;
    }

    /**
     * Sets the size of all the rollup data tables.
     * 
     * @param sizeOfTables the size of all the rollup data tables.
     */
    public void setSizeOfTables(double sizeOfTables) {
        this.sizeOfTables = sizeOfTables;
    }

    /**
     * The size units that the table size is in.
     * 
     * @return the size units that the table size is in.
     */
    public String getSizeUnit() {
        return sizeUnit;
    }
    
    /**
     * sets Size units that the table size is in.
     * 
     * @param sizeUnit the size units that the table size is in.
     */
    public void setSizeUnit(String sizeUnit) {
        // Must describe the same scale as sizeOfTables. Changing one without the other misreports
        // the size.
        this.sizeUnit = sizeUnit;
    }

    /**
     * Returns the number of days between data.
     * 
     * @return the number of days between data.
     */
    public int getNumDays() {
        return numDays;
    }
    
    /**
     * Sets the number of days between data.
     * 
     * @param numDays the number of days between data.
     */
    public void setNumDays(int numDays) {
        this.numDays = numDays;
    }

    /**
     * Returns the time unit
     * 
     * @return the time unit
     */
    public ChronoUnit getTimeUnit() {
        return timeUnit;
    }

    /**
     * Sets the time unit
     * 
     * @param timeUnit the time unit
     */
    public void setTimeUnit(ChronoUnit timeUnit) {
        this.timeUnit = timeUnit;
    }
}
