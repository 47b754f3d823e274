/*
 * Holds one time window as a plain bean with six fields: a numeric id, a dirty status id, start
 * and end times kept as strings, a days-of-week int and a time zone name. Either copy constructor
 * fills it through the matching setValues overload, which pulls all six fields across from a
 * SimpleTimeWindow or a TimeWindow. equals and hashCode both read the same six fields, so equal
 * windows also hash alike.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.StringUtil;

import javax.xml.bind.annotation.XmlType;

/**
 * Simple time window that also keeps its dirty status id.
 */
@XmlType(name = "SimpleTimeWindowType")
public class DefaultSimpleTimeWindow implements SimpleTimeWindow {

    /**
     * Id and dirtyStatusId are plain ints, so an unset value reads as 0 rather than null.
     */
    private int id;
    private int dirtyStatusId;
    private String startTime;
    private String endTime;
    /**
     * daysOfWeek is stored and compared as one whole int; no bits or range are checked in this
     * class.
     */
    private int daysOfWeek;
    private String timeZone;

    /**
     * Constructor
     * @param window
     */
    public DefaultSimpleTimeWindow(final SimpleTimeWindow window) {
        // Every field is copied from the given window; a null argument throws NullPointerException
        // at the first getter call inside setValues.
        this.setValues(window);
    }
    
    /**
     * Constructor
     * @param timeWindow
     */
    public DefaultSimpleTimeWindow(final TimeWindow timeWindow) {
        this.setValues(timeWindow);
    }
    
    /**
     * Constructor
     */
    public DefaultSimpleTimeWindow() {
        // Ints start at 0 and strings at null until the setters run.
        super();
    }
    
    /**
    * {@inheritDoc}
    */
    @Override
    public int getDirtyStatusId() {
        return this.dirtyStatusId;
    }
    /**
    * {@inheritDoc}
    */
    public void setDirtyStatusId(final int i) {
        this.dirtyStatusId = i;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public int getId() {
        return this.id;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void setId(final int i) {
        this.id = i;
    }


    /**
     * @see com.bellator.identity.common.data.SimpleTimeWindow#getStartTime()
     */
    @Override
    public String getStartTime() {
        return this.startTime;
    }

    /**
     * @see com.bellator.identity.common.data.SimpleTimeWindow#setStartTime(String)
     */
    @Override
    public void setStartTime(final String s) {
        this.startTime = s;
    }

    /**
     * @see com.bellator.identity.common.data.SimpleTimeWindow#getEndTime()
     */
    @Override
    public String getEndTime() {
        return this.endTime;
    }

    /**
     * @see com.bellator.identity.common.data.SimpleTimeWindow#setEndTime(String)
     */
    @Override
    public void setEndTime(final String s) {
        this.endTime = s;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public int getDaysOfWeek() {
        return daysOfWeek;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void setDaysOfWeek(int daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }


    /**
     * @see com.bellator.identity.common.data.SimpleTimeWindow#getTimeZone()
     */
    @Override
    public String getTimeZone() {
        return this.timeZone;
    }

    /**
     * @see com.bellator.identity.common.data.SimpleTimeWindow#setTimeZone(java.lang.String)
     */
    @Override
    public void setTimeZone(final String s) {
        this.timeZone = s;
    }

    /**
    * {@inheritDoc}
    */
    public void setValues(final SimpleTimeWindow tw) {
        // Copying goes through the setters rather than the fields, so a subclass that overrides a
        // setter also sees copied values.
        this.setId(tw.getId());
        this.setDirtyStatusId(tw.getDirtyStatusId());
        this.setStartTime(tw.getStartTime());
        this.setEndTime(tw.getEndTime());
        this.setDaysOfWeek(tw.getDaysOfWeek());
        this.setTimeZone(tw.getTimeZone());
    }

    /**
    * {@inheritDoc}
    */
    public void setValues(final TimeWindow tw) {
        // The id and the other five fields map one to one.
        this.setId(tw.getId());
        this.setDirtyStatusId(tw.getDirtyStatusId());
        this.setStartTime(tw.getStartTime());
        this.setEndTime(tw.getEndTime());
        this.setDaysOfWeek(tw.getDaysOfWeek());
        this.setTimeZone(tw.getTimeZone());
    } 
    
    /**
    * {@inheritDoc}
    */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
          } else 
          if (! (obj instanceof SimpleTimeWindow)) {
              return false;
          } 
          SimpleTimeWindow tw = (SimpleTimeWindow) obj;
          boolean equals =
              this.getId() == tw.getId()
              && 
              StringUtil.equals(this.getStartTime(), tw.getStartTime())
              &&
              StringUtil.equals(this.getEndTime(), tw.getEndTime())
              &&
              this.getDaysOfWeek() == tw.getDaysOfWeek()
              &&
              StringUtil.equals(this.getTimeZone(), tw.getTimeZone())
			  && 
			  this.getDirtyStatusId() == tw.getDirtyStatusId();
          return equals;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public int hashCode() {
        // The six values are XORed together, with 0 for any null string; for example, id 5,
        // daysOfWeek 3, dirtyStatusId 1 and all strings null give 5 ^ 3 ^ 1 = 7.
        int hash =
        this.getId()
        ^
        (((this.getStartTime() != null) ? this.getStartTime().hashCode() : 0))
        ^
        (((this.getEndTime() != null) ? this.getEndTime().hashCode() : 0))
        ^
        this.getDaysOfWeek()
        ^
        ((this.getTimeZone() != null) ? this.getTimeZone().hashCode() : 0)
        ^
        this.getDirtyStatusId();
        return hash;
    }
}
