/*
 * Wraps a list of TimeWindow objects for XML binding as TimeWindowListType: a timeWindows element
 * holding one timeWindow per entry, each converted through TimeWindowAdapter.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.TimeWindowAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "TimeWindowListType")
public class TimeWindowContainer {

   private List<TimeWindow> timeWindows;

   public TimeWindowContainer() {
      super();
   }

   public TimeWindowContainer(final List<TimeWindow> timeWindows) {
      super();
      setTimeWindows(timeWindows);
   }

   public void setTimeWindows(final List<TimeWindow> timeWindows) {
      // Stores the caller's list object itself, so later changes to that list show up here; null
      // is kept as given.
      this.timeWindows = timeWindows;
   }

   @XmlElementWrapper(name = "timeWindows")
   @XmlElement(name = "timeWindow")
   @XmlJavaTypeAdapter(TimeWindowAdapter.class)
   public List<TimeWindow> getTimeWindows() {
      return timeWindows;
   }
}
