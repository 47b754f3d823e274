package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.spi.MutableTrigger;

/**
 * Maps legacy interval codes 1 to 4 to Quartz triggers and back.
 */
public final class ScheduleableUtils
{
  /** log */
  private static final LoggingObject LOG = LoggingObject.createLog(ScheduleableUtils.class);
  
  /**
   * This method creates a Trigger based on the input where the interval value can be one  
   * of the following legacy values: 1 (hourly), 2 (daily), 3 (weekly) or 4 (monthly).
   * @param startDate - The start date of the trigger.
   * @param interval - The interval value.
   * @return A new Trigger based on the min, hour, day and start date.
   * @throws IllegalArgumentException Thrown if the interval is not a supported type.
   * @see #isValidLegacyInterval(int) isValidLegacyInterval(int)
   * @see CronScheduleBuilder#dailyAtHourAndMinute(int, int)
   * @see CronScheduleBuilder#weeklyOnDayAndHourAndMinute(int, int, int)
   * @see CronScheduleBuilder#monthlyOnDayAndHourAndMinute(int, int, int)
   */
  public static final Trigger createTrigger(Date startDate, int interval)
  {
    Trigger trigger = null;
    // Fields are read in the default time zone; a null start date throws NullPointerException
    // here.
    Calendar cal = Calendar.getInstance();
    cal.setTime(startDate);
    // Validated first, so the switch default is never reached.
    if(!ScheduleableUtils.isValidLegacyInterval(interval)) {
      throw new IllegalArgumentException("Invalid interval: " + interval);
    }
    switch(interval) {
      case 1 :
        try {
          // Fires at second 0 of the start minute every hour, e.g. a start at 09:25 gives 10:25,
          // 11:25 and so on.
          trigger = ScheduleableUtils.createTrigger(startDate, 
              "0 " + cal.get(Calendar.MINUTE) + " * * * ?");
        } catch(ParseException e) {
          ScheduleableUtils.LOG.error("Error", e);
        }
        break;
      case 2 :
        trigger = TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.dailyAtHourAndMinute(cal.get(Calendar.HOUR_OF_DAY), 
            cal.get(Calendar.MINUTE))).build();
        break;
      case 3 :
        trigger = TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.weeklyOnDayAndHourAndMinute(cal.get(Calendar.DAY_OF_WEEK), 
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))).build();
        break;
      case 4 :
        trigger = TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.monthlyOnDayAndHourAndMinute(cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))).build();
        break;
      default:
        break;
    }
    // Quartz will not fire the trigger before this start time.
    ((MutableTrigger) trigger).setStartTime(startDate);
    return trigger;
  }
  
  /**
   * This method creates a Trigger based on the <code>triggerExpression</code> parameter.
   * @param startDate - The start date of the trigger.
   * @param triggerExpression - The trigger expression which is either an integer or a Quartz cron expression.
   * @return A quartz Trigger which is either a {@link org.quartz.SimpleTrigger SimpleTrigger}
   *         (when the trigger expression is a positive numeric value) or a {@link CronTrigger CronTrigger}.
   * @throws ParseException Thrown if the expression is a cron value that is not valid.
   */
  public static final Trigger createTrigger(Date startDate, String triggerExpression) throws ParseException
  {
    long milliseconds = -1;
    try {
      // Any int string is a repeat interval in milliseconds; other text, or numbers beyond int
      // range, is treated as cron.
      milliseconds = Integer.parseInt(triggerExpression);
    } catch(NumberFormatException ignored) { ; }
    MutableTrigger trigger = null;
    // Zero or negative values reach the cron branch and fail there with ParseException.
    if(milliseconds > 0) {
      trigger = new SimpleTriggerImpl("SimpleTrigger_(" + triggerExpression + ")",
          "ScheduleableUtilsSimpleTrigger", org.quartz.SimpleTrigger.REPEAT_INDEFINITELY,
          milliseconds);
    } else {
      trigger = new CronTriggerImpl("CronTrigger_(" + triggerExpression + ")", 
        "ScheduleableUtilsCronTrigger", triggerExpression);
    }
    trigger.setStartTime(startDate);
    return trigger;
  }
  
  /**
   * This method attempts to derive the legacy interval from a trigger. The only values
   * ever returned here are: 1 (hourly), 2 (daily), 3 (weekly) and 4 (monthly). The approach
   * is to get when the trigger starts and the next time that it fires, calculate the difference,
   * and compare that value with time spans of one hour, one day, one week, and 28 days.
   * The span closest to the difference is the chosen one.
   * @param trigger - The quartz Trigger to derive the interval from.
   * @return One of the legacy interval values 1, 2, 3 or 4.
   */
  public static final int getLegacyInterval(Trigger trigger)
  {
    long startTimeEpoch = trigger.getStartTime().getTime();
    // The +1 ms skips a fire exactly at the start, so a start aligned to the schedule yields one
    // full period.
    long nextFireTimeEpoch = trigger.getFireTimeAfter(new Date(startTimeEpoch + 1)).getTime();
    long fireTimeDiff = nextFireTimeEpoch - startTimeEpoch;
    if(ScheduleableUtils.LOG.isDebugEnabled()) {
      ScheduleableUtils.LOG.debug("getLegacyInterval: start = " + new Date(startTimeEpoch) + 
          ", next fire = " + new Date(nextFireTimeEpoch) + ", diff = " + fireTimeDiff);
    }
    // One hour, one day, seven days and 28 days in ms (28 x 86400000 = 2419200000).
    long hourDiff = Math.abs(3600000L - fireTimeDiff);
    long dayDiff = Math.abs(86400000L - fireTimeDiff);
    long weekDiff = Math.abs(604800000L - fireTimeDiff);
    long monthDiff = Math.abs(2419200000L - fireTimeDiff);
    if(ScheduleableUtils.LOG.isDebugEnabled()) {
      ScheduleableUtils.LOG.debug("hourDiff (from 3600000) = " + hourDiff + 
          ", dayDiff (from " + 86400000L + ") = " + dayDiff + ", weekDiff (from " +
          604800000L + ") = " + weekDiff + ", monthDiff (from " +
          2419200000L + ") = " + monthDiff);
    }
    long[] diffs = { hourDiff, dayDiff, weekDiff, monthDiff };
    // The closest span wins: a diff of 3600000 gives hourDiff 0 and result 1. Ties go to the
    // shorter interval because it is checked first.
    Arrays.sort(diffs);
    if(diffs[0] == hourDiff) {
      return 1;
    }
    if(diffs[0] == dayDiff) {
      return 2;
    }
    if(diffs[0] == weekDiff) {
      return 3;
    }
    // Anything nearer 28 days than a week, however long, counts as monthly.
    return 4;
  }
  
  /**
   * This method returns whether or not a legacy interval is valid. 
   * @param interval - The interval.
   * @return true If the interval is one of 1 (hourly), 2 (daily), 3 (weekly) or 4 (monthly),
   *         otherwise false.
   */
  public static final boolean isValidLegacyInterval(int interval)
  {
    boolean valid = false;
    switch(interval) {
      case 1:
      case 2:
      case 3:
      case 4:
        valid = true;
        break;
      default:
        break;
    }
    return valid;
  }
  
} /* End of ScheduleableUtils Class */
