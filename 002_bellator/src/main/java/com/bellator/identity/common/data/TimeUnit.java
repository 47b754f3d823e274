/*
 * Enumerates seven time units from nanoseconds up to days and converts durations between them. One
 * overload works in BigDecimal and one in double, and a further method looks up each unit's
 * display text. Both convertFrom methods switch first on the source unit and then on the target,
 * which is the constant the method is called on. A conversion between neighbouring units applies
 * one factor: 1000 between nanoseconds, microseconds, milliseconds and seconds, 60 between
 * seconds, minutes and hours, and 24 between hours and days. A farther conversion first calls
 * convertFrom on the target's neighbour that lies toward the source, then applies that one step's
 * factor, so each recursive call moves one unit closer and ends in a direct case.
 */
package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.annotations.EnumIntegerId;

import java.math.BigDecimal;
import java.math.MathContext;

import javax.xml.bind.annotation.XmlType;

/**
 * Units of time.
 */
@XmlType(name = "TimeUnitType")
public enum TimeUnit {

   /**
    * The ids run from 0 to 6 in declaration order, smallest unit to largest. A new constant needs
    * its own id and a case in every inner switch of both convertFrom methods and in getUnitString;
    * otherwise conversions involving it fall through to the zero results.
    */
   @EnumIntegerId(id = 0)
   NANOSECONDS,
   @EnumIntegerId(id = 1)
   MICROSECONDS,
   @EnumIntegerId(id = 2)
   MILLISECONDS,
   @EnumIntegerId(id = 3)
   SECONDS,
   @EnumIntegerId(id = 4)
   MINUTES,
   @EnumIntegerId(id = 5)
   HOURS,
   @EnumIntegerId(id = 6)
   DAYS;

   /**
    * All constants share this logger, and each recursive convertFrom call logs its own line, so
    * nanoseconds from days writes six debug lines.
    */
   private static final LoggingObject LOG = LoggingObject.createLog(TimeUnit.class);

   /**
    * Converts the given value from the given unit to the local unit.
    *
    * @param duration the duration to convert
    * @param unit the unit to convert from
    * @return the converted value
    */
   public BigDecimal convertFrom(final BigDecimal duration, final TimeUnit unit) {
      // The guard stops the message string from being built when debug output is off, which
      // matters because a far conversion enters this method up to six times.
      if (LOG.isDebugEnabled()) {
         LOG.debug("Called convertFrom with duration: " + duration + " and unit: " + unit
            + " for local: " + this);
      }

      // Switching on a null unit throws NullPointerException before any conversion; the debug
      // message above still prints it as null.
      switch (unit) {
         // In each source block the inner switch picks the target; from nanoseconds, every other
         // target is reached by dividing.
         case NANOSECONDS: {
            switch (this) {
               case NANOSECONDS:
                  return duration;
               case MICROSECONDS:
                  // Division uses DECIMAL64 (16 significant digits, half-even rounding), so
                  // non-terminating quotients such as 1 / 60 are rounded instead of raising
                  // ArithmeticException; each chained step rounds again.
                  return duration.divide(BigDecimal.valueOf(1000), MathContext.DECIMAL64);
               case MILLISECONDS:
                  // Example: MILLISECONDS.convertFrom(1500000, NANOSECONDS) first asks
                  // MICROSECONDS for 1500000 / 1000 = 1500, then divides by 1000 to give 1.5.
                  return MICROSECONDS.convertFrom(duration, unit).divide(BigDecimal.valueOf(1000),
                     MathContext.DECIMAL64);
               case SECONDS:
                  return MILLISECONDS.convertFrom(duration, unit).divide(BigDecimal.valueOf(1000),
                     MathContext.DECIMAL64);
               case MINUTES:
                  return SECONDS.convertFrom(duration, unit).divide(BigDecimal.valueOf(60),
                     MathContext.DECIMAL64);
               case HOURS:
                  return MINUTES.convertFrom(duration, unit).divide(BigDecimal.valueOf(60),
                     MathContext.DECIMAL64);
               case DAYS:
                  return HOURS.convertFrom(duration, unit).divide(BigDecimal.valueOf(24),
                     MathContext.DECIMAL64);
            }

            // Each inner case returns, so no constant reaches this break; it leads only to the
            // zero fallback at the end.
            break;
         }

         case MICROSECONDS: {
            switch (this) {
               case NANOSECONDS:
                  // Multiplication takes no MathContext, so upward conversions are exact and keep
                  // the input's scale, e.g. 2.5 microseconds gives 2500.0 nanoseconds.
                  return duration.multiply(BigDecimal.valueOf(1000));
               case MICROSECONDS:
                  return duration;
               case MILLISECONDS:
                  return duration.divide(BigDecimal.valueOf(1000), MathContext.DECIMAL64);
               case SECONDS:
                  return MILLISECONDS.convertFrom(duration, unit).divide(BigDecimal.valueOf(1000),
                     MathContext.DECIMAL64);
               case MINUTES:
                  return SECONDS.convertFrom(duration, unit).divide(BigDecimal.valueOf(60),
                     MathContext.DECIMAL64);
               case HOURS:
                  return MINUTES.convertFrom(duration, unit).divide(BigDecimal.valueOf(60),
                     MathContext.DECIMAL64);
               case DAYS:
                  return HOURS.convertFrom(duration, unit).divide(BigDecimal.valueOf(24),
                     MathContext.DECIMAL64);
            }

            break;
         }

         // From milliseconds, smaller targets multiply and larger ones divide; nanoseconds goes
         // through microseconds first, so 2 becomes 2000 and then 2000000.
         case MILLISECONDS: {
            switch (this) {
               case NANOSECONDS:
                  return MICROSECONDS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(1000));
               case MICROSECONDS:
                  return duration.multiply(BigDecimal.valueOf(1000));
               case MILLISECONDS:
                  return duration;
               case SECONDS:
                  return duration.divide(BigDecimal.valueOf(1000), MathContext.DECIMAL64);
               case MINUTES:
                  return SECONDS.convertFrom(duration, unit).divide(BigDecimal.valueOf(60),
                     MathContext.DECIMAL64);
               case HOURS:
                  return MINUTES.convertFrom(duration, unit).divide(BigDecimal.valueOf(60),
                     MathContext.DECIMAL64);
               case DAYS:
                  return HOURS.convertFrom(duration, unit).divide(BigDecimal.valueOf(24),
                     MathContext.DECIMAL64);
            }

            break;
         }

         case SECONDS: {
            switch (this) {
               case NANOSECONDS:
                  return MICROSECONDS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(1000));
               case MICROSECONDS:
                  return MILLISECONDS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(1000));
               case MILLISECONDS:
                  return duration.multiply(BigDecimal.valueOf(1000));
               case SECONDS:
                  return duration;
               case MINUTES:
                  // Example: 90 seconds to minutes is 90 / 60 = 1.5, while 100 seconds gives
                  // 1.666666666666667 after DECIMAL64 rounding.
                  return duration.divide(BigDecimal.valueOf(60), MathContext.DECIMAL64);
               case HOURS:
                  return MINUTES.convertFrom(duration, unit).divide(BigDecimal.valueOf(60),
                     MathContext.DECIMAL64);
               case DAYS:
                  return HOURS.convertFrom(duration, unit).divide(BigDecimal.valueOf(24),
                     MathContext.DECIMAL64);
            }

            break;
         }

         case MINUTES: {

            switch (this) {
               case NANOSECONDS:
                  return MICROSECONDS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(1000));
               case MICROSECONDS:
                  return MILLISECONDS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(1000));
               case MILLISECONDS:
                  return SECONDS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(1000));
               case SECONDS:
                  return duration.multiply(BigDecimal.valueOf(60));
               case MINUTES:
                  return duration;
               case HOURS:
                  return duration.divide(BigDecimal.valueOf(60), MathContext.DECIMAL64);
               case DAYS:
                  return HOURS.convertFrom(duration, unit).divide(BigDecimal.valueOf(24),
                     MathContext.DECIMAL64);
            }

            break;
         }

         case HOURS: {

            switch (this) {
               case NANOSECONDS:
                  return MICROSECONDS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(1000));
               case MICROSECONDS:
                  return MILLISECONDS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(1000));
               case MILLISECONDS:
                  return SECONDS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(1000));
               case SECONDS:
                  return MINUTES.convertFrom(duration, unit).multiply(BigDecimal.valueOf(60));
               case MINUTES:
                  return duration.multiply(BigDecimal.valueOf(60));
               case HOURS:
                  return duration;
               case DAYS:
                  // Example: 36 hours to days is 36 / 24 = 1.5.
                  return duration.divide(BigDecimal.valueOf(24), MathContext.DECIMAL64);
            }

            break;
         }

         case DAYS: {

            switch (this) {
               case NANOSECONDS:
                  return MICROSECONDS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(1000));
               case MICROSECONDS:
                  return MILLISECONDS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(1000));
               case MILLISECONDS:
                  return SECONDS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(1000));
               case SECONDS:
                  // Example: SECONDS.convertFrom(2, DAYS) asks MINUTES, which asks HOURS for 2 *
                  // 24 = 48. That gives 48 * 60 = 2880 minutes and then 2880 * 60 = 172800
                  // seconds.
                  return MINUTES.convertFrom(duration, unit).multiply(BigDecimal.valueOf(60));
               case MINUTES:
                  return HOURS.convertFrom(duration, unit).multiply(BigDecimal.valueOf(60));
               case HOURS:
                  return duration.multiply(BigDecimal.valueOf(24));
               case DAYS:
                  return duration;
            }

            break;
         }

         // No constant takes this branch while the outer switch lists all seven; it would give
         // zero for a source unit with no case.
         default: {
            return BigDecimal.ZERO;
         }
      }

      // Java needs a return here because switches over an enum are not treated as exhaustive; with
      // every pairing handled above, control does not arrive here.
      return BigDecimal.ZERO;
   }

   /**
    * Converts the given value from the given unit to the local unit.
    *
    * @param duration the duration to convert
    * @param unit the unit to convert from
    * @return the converted value
    */
   public double convertFrom(final double duration, final TimeUnit unit) {
      if (LOG.isDebugEnabled()) {
         LOG.debug("Called convertFrom with duration: " + duration + " and unit: " + unit
            + " for local: " + this);
      }

      switch (unit) {
         case NANOSECONDS: {
            switch (this) {
               case NANOSECONDS:
                  return duration;
               case MICROSECONDS:
                  // (long) 1E3 is 1000, and dividing a double by a long promotes to double, so
                  // 1500.0 nanoseconds gives 1.5 microseconds with no integer truncation.
                  return duration / ((long) 1E3);
               case MILLISECONDS:
                  // Results carry double rounding at each step; nanoseconds to days divides six
                  // times in a row.
                  return MICROSECONDS.convertFrom(duration, unit) / ((long) 1E3);
               case SECONDS:
                  return MILLISECONDS.convertFrom(duration, unit) / ((long) 1E3);
               case MINUTES:
                  return SECONDS.convertFrom(duration, unit) / ((long) 60);
               case HOURS:
                  return MINUTES.convertFrom(duration, unit) / ((long) 60);
               case DAYS:
                  return HOURS.convertFrom(duration, unit) / ((long) 24);
            }

            break;
         }

         case MICROSECONDS: {
            switch (this) {
               case NANOSECONDS:
                  // Upward steps multiply in double, so large inputs converted to nanoseconds can
                  // pass the range doubles hold exactly and get rounded.
                  return duration * (long) (1E3);
               case MICROSECONDS:
                  return duration;
               case MILLISECONDS:
                  return duration / ((long) 1E3);
               case SECONDS:
                  return MILLISECONDS.convertFrom(duration, unit) / ((long) 1E3);
               case MINUTES:
                  return SECONDS.convertFrom(duration, unit) / ((long) 60);
               case HOURS:
                  return MINUTES.convertFrom(duration, unit) / ((long) 60);
               case DAYS:
                  return HOURS.convertFrom(duration, unit) / ((long) 24);
            }

            break;
         }

         case MILLISECONDS: {
            switch (this) {
               case NANOSECONDS:
                  return MICROSECONDS.convertFrom(duration, unit) * (long) (1E3);
               case MICROSECONDS:
                  return duration * (long) (1E3);
               case MILLISECONDS:
                  return duration;
               case SECONDS:
                  return duration / ((long) 1E3);
               case MINUTES:
                  return SECONDS.convertFrom(duration, unit) / ((long) 60);
               case HOURS:
                  return MINUTES.convertFrom(duration, unit) / ((long) 60);
               case DAYS:
                  return HOURS.convertFrom(duration, unit) / ((long) 24);
            }

            break;
         }

         case SECONDS: {
            switch (this) {
               case NANOSECONDS:
                  return MICROSECONDS.convertFrom(duration, unit) * (long) (1E3);
               case MICROSECONDS:
                  return MILLISECONDS.convertFrom(duration, unit) * (long) (1E3);
               case MILLISECONDS:
                  return duration * (long) (1E3);
               case SECONDS:
                  return duration;
               case MINUTES:
                  return duration / ((long) 60);
               case HOURS:
                  return MINUTES.convertFrom(duration, unit) / ((long) 60);
               case DAYS:
                  return HOURS.convertFrom(duration, unit) / ((long) 24);
            }

            break;
         }

         case MINUTES: {

            switch (this) {
               case NANOSECONDS:
                  return MICROSECONDS.convertFrom(duration, unit) * (long) (1E3);
               case MICROSECONDS:
                  return MILLISECONDS.convertFrom(duration, unit) * (long) (1E3);
               case MILLISECONDS:
                  return SECONDS.convertFrom(duration, unit) * (long) (1E3);
               case SECONDS:
                  return duration * ((long) 60);
               case MINUTES:
                  return duration;
               case HOURS:
                  return duration / ((long) 60);
               case DAYS:
                  return HOURS.convertFrom(duration, unit) / ((long) 24);
            }

            break;
         }

         case HOURS: {

            switch (this) {
               case NANOSECONDS:
                  return MICROSECONDS.convertFrom(duration, unit) * (long) (1E3);
               case MICROSECONDS:
                  return MILLISECONDS.convertFrom(duration, unit) * (long) (1E3);
               case MILLISECONDS:
                  return SECONDS.convertFrom(duration, unit) * (long) (1E3);
               case SECONDS:
                  return MINUTES.convertFrom(duration, unit) * ((long) 60);
               case MINUTES:
                  return duration * ((long) 60);
               case HOURS:
                  return duration;
               case DAYS:
                  return duration / ((long) 24);
            }

            break;
         }

         case DAYS: {

            switch (this) {
               case NANOSECONDS:
                  return MICROSECONDS.convertFrom(duration, unit) * (long) (1E3);
               case MICROSECONDS:
                  return MILLISECONDS.convertFrom(duration, unit) * (long) (1E3);
               case MILLISECONDS:
                  return SECONDS.convertFrom(duration, unit) * (long) (1E3);
               case SECONDS:
                  return MINUTES.convertFrom(duration, unit) * ((long) 60);
               case MINUTES:
                  return HOURS.convertFrom(duration, unit) * ((long) 60);
               case HOURS:
                  return duration * ((long) 24);
               case DAYS:
                  return duration;
            }

            break;
         }

         default: {
            return 0;
         }
      }

      // Returns 0 in the same cases as the BigDecimal overload's fallbacks, which none of the
      // seven constants reach.
      return 0;
   }

   /**
    * Maps each constant to its display text by passing a fixed key to Strings.getString. A null
    * unit throws NullPointerException at the switch, and no current constant reaches the final
    * null return.
    */
   public static String getUnitString(final TimeUnit unit) {
      switch (unit) {
         case NANOSECONDS: {
            return Strings.getString("TimeUnit.nanoseconds");
         }

         case MICROSECONDS: {
            return Strings.getString("TimeUnit.microseconds");
         }

         case MILLISECONDS: {
            return Strings.getString("TimeUnit.milliseconds");
         }

         case SECONDS: {
            return Strings.getString("TimeUnit.seconds");
         }

         case MINUTES: {
            return Strings.getString("TimeUnit.minutes");
         }

         case HOURS: {
            return Strings.getString("TimeUnit.hours");
         }

         case DAYS: {
            return Strings.getString("TimeUnit.days");
         }

         default: {
            break;
         }
      }

      return null;
   }
}
