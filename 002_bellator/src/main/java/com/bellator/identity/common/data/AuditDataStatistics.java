/*
 * Holds audit data storage figures as a JAXB-mapped bean: size and free space, percent used,
 * number of days, reduced table size, a date range, and the time and status of the last automatic
 * audit and report deletions. Each setter stores its value as given, with no checks. Units and
 * ranges are left to callers.
 */
package com.bellator.identity.common.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AuditDataStatistics")
public class AuditDataStatistics {

    private int numberOfDays;
    private long size;
    private long spaceFree;
    private float percentSpaceUsed;
    /**
     * Two accessor pairs share this field: getLastAutoDeleteDate/setLastAutoDeleteDate and
     * getLastAutoDelete/setLastAutoDelete. A value set through either pair is returned by both.
     */
    private Date lastAutoDelete;
    private String lastAuditDeleteStatus;
    private Date lastReportAutoDeleteDate;
    private String lastReportDeleteStatus;
    /**
     * Starts as "B" until a caller sets another unit. No method here converts size by this unit;
     * it is only carried alongside the value.
     */
    private String sizeUnit = "B";
    private float reducedSizeOfTables;
    /**
     * The array is stored and returned by reference. Changes a caller makes to its elements after
     * a set or get therefore show up in this object.
     */
    private Date[] dateRange;

    public String getLastAuditDeleteStatus() {
        return lastAuditDeleteStatus;
    }

    public void setLastAuditDeleteStatus(String lastAuditDeleteStatus) {
        this.lastAuditDeleteStatus = lastAuditDeleteStatus;
    }

    public Date getLastAutoDeleteDate() {
        return lastAutoDelete;
    }

    public void setLastAutoDeleteDate(Date lastAutoDelete) {
        this.lastAutoDelete = lastAutoDelete;
    }

    public int getNumberOfDays() {
        return numberOfDays;
    }

    public void setNumberOfDays(int numberOfDays) {
        this.numberOfDays = numberOfDays;
    }

    public float getPercentSpaceUsed() {
        return percentSpaceUsed;
    }

    public void setPercentSpaceUsed(float percentSpaceUsed) {
        this.percentSpaceUsed = percentSpaceUsed;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSpaceFree() {
        return spaceFree;
    }

    public void setSpaceFree(long spaceFree) {
        this.spaceFree = spaceFree;
    }

    public Date getLastReportAutoDeleteDate() {
        return lastReportAutoDeleteDate;
    }

    public void setLastReportAutoDeleteDate(Date lastReportAutoDelete) {
        this.lastReportAutoDeleteDate = lastReportAutoDelete;
    }

    public String getLastReportDeleteStatus() {
        return lastReportDeleteStatus;
    }

    public void setLastReportDeleteStatus(String lastReportDeleteStatus) {
        this.lastReportDeleteStatus = lastReportDeleteStatus;
    }

    /**
     * Same field as getLastAutoDeleteDate, so both getters always return the same value.
     */
    public Date getLastAutoDelete() {
        return lastAutoDelete;
    }

    public void setLastAutoDelete(Date lastAutoDelete) {
        this.lastAutoDelete = lastAutoDelete;
    }

    public String getSizeUnit() {
        return sizeUnit;
    }

    public void setSizeUnit(String sizeUnit) {
        this.sizeUnit = sizeUnit;
    }

    public Date[] getDateRange() {
        return dateRange;
    }

    public void setDateRange(Date[] dateRange) {
        this.dateRange = dateRange;
    }

    public float getReducedSizeOfTables() {
        return reducedSizeOfTables;
    }

    /**
     * Sets the percent reduction in table size.
     *
     * @param reducedSizeOfTables percent size reduction
     */
    public void setReducedSizeOfTables(float reducedSizeOfTables) {
        this.reducedSizeOfTables = reducedSizeOfTables;
    }

}
