/*
 * Flat view of a time window holding an id, start and end times and a time zone as strings, and
 * the days of the week as a single int; JAXB maps it through SimpleTimeWindowAdapter.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleTimeWindowAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Flat interface for a TimeWindow.
 */
@XmlJavaTypeAdapter(SimpleTimeWindowAdapter.class)
public interface SimpleTimeWindow extends Dirty {

    void setId(int id);

    int getId();

    String getStartTime();

    void setStartTime(String startTime);

    String getEndTime();

    void setEndTime(String endTime);

    int getDaysOfWeek();

    void setDaysOfWeek(int daysOfWeek);

    String getTimeZone();

    void setTimeZone(String timeZone);
}
