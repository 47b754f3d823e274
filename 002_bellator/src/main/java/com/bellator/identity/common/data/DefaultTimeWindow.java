/*
 * Holds a named weekly time window on top of the soft-deletable base object: a seven-bit
 * day-of-week mask, start and end times and a time zone stored as strings, and a dirty status id.
 * setValues copies these fields from any TimeWindow after the base class copies its own. Two
 * static helpers work on the day mask alone: one moves each selected day forward by one, with
 * Saturday wrapping to Sunday, and the other renders the mask as comma-separated day abbreviations
 * for audit messages. Equality and hash codes combine the base class result with every field
 * declared here.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.StringUtil;

import javax.xml.bind.annotation.XmlType;

/**
 * a simple bean implementation of the TimeWindow interface.
 *
 */
@XmlType(name = "TimeWindowType")
public class DefaultTimeWindow extends AbstractSoftDeletableDataObject implements TimeWindow {

    private int daysOfWeek;
    private String name;
    private String startTime;
    private String endTime;
    private String timeZone;
    /**
     * Compared in equals and folded into hashCode, but left out of the audit values.
     */
    private int     dirtyStatusId;

    /** defacto constructor */
    public DefaultTimeWindow() {
        super();
    }

    /** defacto copy constructor */
    public DefaultTimeWindow(final TimeWindow window) {
        super();
        setValues(window);
    }

    /**
     * gets the days of the week. This is a bit field in the form:
     * lsb+0 = sunday
     * lsb+1 = monday
     * lsb+2 = tuesday
     * lsb+3 = wednesday
     * lsb+4 = thursday
     * lsb+5 = friday
     * lsb+6 = saturday:
     * 
     * @return Returns the days.
     */
    public int getDaysOfWeek() {
        return daysOfWeek;
    }
    /**
     * @param days The days to set.
     */
    public void setDaysOfWeek(final int days) {
        this.daysOfWeek = days;
    }
    /**
     * @return Returns the endTime.
     */
    public String getEndTime() {
        return endTime;
    }
    /**
     * @param endTime The endTime to set.
     */
    public void setEndTime(final String endTime) {
        this.endTime = endTime;
    }
    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }
    /**
     * @param name The name to set.
     */
    public void setName(final String name) {
        this.name = name;
    }
    /**
     * @return Returns the startTime.
     */
    public String getStartTime() {
        return startTime;
    }
    /**
     * @param startTime The startTime to set.
     */
    public void setStartTime(final String startTime) {
        this.startTime = startTime;
    }
    /**
     * @return Returns the timeZone.
     */
    public String getTimeZone() {
        return timeZone;
    }
    /**
     * @param timeZone The timeZone to set.
     */
    public void setTimeZone(final String timeZone) {
        this.timeZone = timeZone;
    }
    
    public int getDirtyStatusId() {
        return dirtyStatusId;
    }
    
    public void setDirtyStatusId(int dirtyStatusId) {
        this.dirtyStatusId = dirtyStatusId;
    }

    public int getShiftedDaysOfWeek() {
        return getShiftedDaysOfWeek(daysOfWeek);
    }

    /**
     * Shifts each day one position later; bit 6 (Saturday) lands on 128 and is moved back to bit 0
     * (Sunday). For example, 66 (Mon, Sat) becomes 132, and the wrap then sets bit 0 and clears
     * 128, giving 5 (Sun, Tue). Only the 128 bit wraps, so input bits above bit 6 move up without
     * wrapping.
     */
    public static int getShiftedDaysOfWeek(final int daysOfWeek) {
        int temp = daysOfWeek << 1;

        // Wrap around
        if ((temp & 128) == 128) {
            temp |= 1;
            temp &= ~128;
        }

        return temp;
    }

    public String getDaysOfWeekString()  {
        return getDaysOfWeekString(daysOfWeek);
    }

    /**
     * Tests the bits from Sunday (1) up to Saturday (64) and adds a comma only when something is
     * already written. So 37 (1 + 4 + 32) gives "Sun,Tue,Fri" and 0 gives an empty string; bits
     * above 64 are ignored.
     */
    public static String getDaysOfWeekString(final int daysOfWeek) {

        StringBuffer temp = new StringBuffer();

        if ((daysOfWeek & 1) == 1)  {

            temp.append("Sun");
        }
        if ((daysOfWeek & 2) == 2)  {

            if (temp.length() > 0)  {
                temp.append(",");
            }
            temp.append("Mon");
        }
        if ((daysOfWeek & 4) == 4)  {

            if (temp.length() > 0)  {
                temp.append(",");
            }
            temp.append("Tue");
        }
        if ((daysOfWeek & 8) == 8)  {

            if (temp.length() > 0)  {
                temp.append(",");
            }
            temp.append("Wed");
        }
        if ((daysOfWeek & 16) == 16) {

            if (temp.length() > 0)  {
                temp.append(",");
            }
            temp.append("Thu");
        }
        if ((daysOfWeek & 32) == 32) {

            if (temp.length() > 0)  {
                temp.append(",");
            }
            temp.append("Fri");
        }
        if ((daysOfWeek & 64) == 64) {

            if (temp.length() > 0)  {
                temp.append(",");
            }
            temp.append("Sat");
        }

        return temp.toString();
    }
    public void setValues(final DataObject data, final boolean resetOwnedObjects) {

        // The base class copies its own fields first; when data is not a TimeWindow, only those
        // base fields change and this window's own fields keep their values.
        super.setValues(data, resetOwnedObjects);

        if (data instanceof TimeWindow) {

            setName(((TimeWindow) data).getName());
            setStartTime(((TimeWindow) data).getStartTime());
            setEndTime(((TimeWindow) data).getEndTime());
            setDaysOfWeek(((TimeWindow) data).getDaysOfWeek());
            setTimeZone(((TimeWindow) data).getTimeZone());
            setDirtyStatusId(((TimeWindow) data).getDirtyStatusId());
        }
    }

    /**
     * Accepts any TimeWindow implementation, not just this class, and needs base class equality as
     * well as a match on every field here, including the dirty status id.
     */
    public boolean equals(final Object obj)  {

        if (this == obj) { return true; }
        else if (!(obj instanceof TimeWindow))  { return false; }

        final TimeWindow window = (TimeWindow) obj;

        return super.equals(obj)
                    && getDaysOfWeek() == window.getDaysOfWeek()
                    && StringUtil.equals(getName(), window.getName())
                    && StringUtil.equals(getStartTime(), window.getStartTime())
                    && StringUtil.equals(getEndTime(), window.getEndTime())
                    && StringUtil.equals(getTimeZone(), window.getTimeZone())
                    && getDirtyStatusId() == window.getDirtyStatusId();
    }

    /**
     * XORs the base hash with each field's hash, counting null strings as 0, over the same fields
     * that equals compares.
     */
    public int hashCode()   {
        return  super.hashCode()
                ^ getDaysOfWeek()
                ^ (getName() != null ? getName().hashCode() : 0)
                ^ (getStartTime() != null ? getStartTime().hashCode() : 0)
                ^ (getEndTime() != null ? getEndTime().hashCode() : 0)
                ^ (getTimeZone() != null ? getTimeZone().hashCode() : 0)
                ^ getDirtyStatusId();
    }
    
    /**
     * Supplies the name, start time, end time, the day mask as readable text and the time zone, in
     * that order; the raw mask and dirty status id are not included.
     */
    protected Object[] getAuditMessageValues()    {
        return new Object[] {getName(), getStartTime(), getEndTime(), getDaysOfWeekString(), getTimeZone()};
    }    
}
