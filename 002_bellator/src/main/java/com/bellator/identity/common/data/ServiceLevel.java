package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;
import com.bellator.identity.common.data.jaxb.adapters.ServiceLevelAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A {@code ServiceLevel} defines round-trip transit and application response time latency 
 * limits.  The {@code ServiceLevel} defines parameters that will be 
 * used to make health status decisions with respect to network latency.
 */
@XmlJavaTypeAdapter(ServiceLevelAdapter.class)
@Versioned
public interface ServiceLevel extends SoftDeletableDataObject, Dirty
{
  /**
   * Obtains the name of the {@code ServiceLevel}.
   * @return The name of the {@code ServiceLevel}.
   */
  public String getName();
  
  /**
   * Defines the name of the {@code ServiceLevel}.
   * @param name The name of the {@code ServiceLevel}.
   */
  public void setName(String name);
  
  /**
   * Obtains the max allowable round-trip transit time.
   * @return The max allowable round-trip transit time.
   * @see #setRoundtripTransitTime(int) setRoundtripTransitTime(int)
   */
  public int getRoundtripTransitTime();
  
  /**
   * Defines the max allowable round-trip transit time (latency metric).
   * The associated unit of measure is obtained and defined using 
   * {@link #setRoundtripTransitUnit(TimeUnit) setRoundtripTransitUnit(TimeUnit)}.
   * @param roundtripTransitTime The max allowable round-trip transit time.
   * @see #setRoundtripTransitUnit(TimeUnit) setRoundtripTransitUnit(TimeUnit)
   * @see #getRoundtripTransitUnit()
   */
  public void setRoundtripTransitTime(int roundtripTransitTime);
  
  /**
   * Obtains the max allowable round-trip transit time unit of measure.
   * See {@link #getRoundtripTransitTime() getRoundtripTransitTime()}.
   * @return The max allowable round-trip transit time unit of measure.
   * @see #setRoundtripTransitUnit(TimeUnit) setRoundtripTransitUnit(TimeUnit)
   * @see #getRoundtripTransitTime()
   * @see TimeUnit
   */
  public TimeUnit getRoundtripTransitUnit();
  
  /**
   * Defines the unit of measure for round-trip transit times.
   * @param roundtripTransitUnit The unit of measure for round-trip transit times.
   * @see #getRoundtripTransitUnit()
   * @see #getRoundtripTransitTime()
   * @see TimeUnit
   */
  public void setRoundtripTransitUnit(TimeUnit roundtripTransitUnit);
  
  /**
   * Obtains the max allowable application response time (latency metric).
   * See {@link #setApplicationResponseTime(int) setApplicationResponseTime(int)}.
   * @return The max allowable application response time.
   * @see #setApplicationResponseTime(int) setApplicationResponseTime(int)
   */
  public int getApplicationResponseTime();
  
  /**
   * Defines the max allowable application response time.
   * The associated unit of measure is obtained and defined using 
   * {@link #setApplicationResponseUnit(TimeUnit) setApplicationResponseUnit(TimeUnit)}.
   * @param applicationResponseTime The max allowable application response time.
   * @see #setApplicationResponseUnit(TimeUnit) setApplicationResponseUnit(TimeUnit)
   * @see #getApplicationResponseUnit()
   */
  public void setApplicationResponseTime(int applicationResponseTime);
  
  /**
   * Obtains the max allowable application response time unit of measure.
   * See {@link #getApplicationResponseTime() getApplicationResponseTime()}.
   * @return The max allowable application response time unit of measure.
   * @see #setApplicationResponseUnit(TimeUnit) setApplicationResponseUnit(TimeUnit)
   * @see #getApplicationResponseTime()
   * @see TimeUnit
   */
  public TimeUnit getApplicationResponseUnit();
  
  /**
   * Defines the unit of measure for application response times.
   * @param applicationResponseUnit The unit of measure for application response times.
   * @see #getApplicationResponseUnit()
   * @see #getApplicationResponseTime()
   * @see TimeUnit
   */
  public void setApplicationResponseUnit(TimeUnit applicationResponseUnit);
  
}
