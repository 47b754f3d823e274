package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.TimeWindowAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The base interface for a time window shift.
 */
@XmlJavaTypeAdapter(TimeWindowAdapter.class)
public interface TimeWindow extends SoftDeletableDataObject, Dirty {

   /**
    * Sunday shift flag.
    */
   public static final int SUNDAY = 1;

   /**
    * Monday shift flag.
    */
   public static final int MONDAY = 2;

   /**
    * Tuesday shift flag.
    */
   public static final int TUESDAY = 4;

   /**
    * Wednesday shift flag.
    */
   public static final int WEDNESDAY = 8;

   /**
    * Thursday shift flag.
    */
   public static final int THURSDAY = 16;

   /**
    * Friday shift flag.
    */
   public static final int FRIDAY = 32;

   /**
    * Saturday shift flag.
    */
   public static final int SATURDAY = 64;

   /**
    * Gets the shift name.
    *
    * @return the name
    */
   String getName();

   /**
    * Sets the shift name.
    *
    * @param name the new name
    */
   void setName(String name);

   /**
    * Gets the shift start time.
    *
    * @return the start time
    */
   String getStartTime();

   /**
    * Sets the shift start time.
    *
    * @param startTime the start time to set
    */
   void setStartTime(String startTime);

   /**
    * Gets the shift end time.
    *
    * @return the end time
    */
   String getEndTime();

   /**
    * Sets the shift end time.
    *
    * @param endTime the end time to set
    */
   void setEndTime(String endTime);

   /**
    * Gets a bitmask of days to which the shift applies.
    *
    * @return the days of the week
    */
   int getDaysOfWeek();

   /**
    * Sets a bitmask of days to which the shift applies.
    *
    * @param daysOfWeek the days of the week to set
    */
   void setDaysOfWeek(int daysOfWeek);

   /**
    * Gets the shifted bitmask of days to which the shift applies.
    *
    * @return the shifted days of the week
    */
   int getShiftedDaysOfWeek();

   /**
    * @return daysOfWeek as a string
    */
   String getDaysOfWeekString();

   /**
    * Gets the time zone for this shift
    *
    * @return the shift time zone
    */
   String getTimeZone();

   /**
    * Sets the time zone for this shift.
    *
    * @param timeZone the new shift time zone
    */
   void setTimeZone(String timeZone);
}
