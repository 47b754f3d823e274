package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.ScheduleableUtils;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;
import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * User type for dealing with quartz triggers
 */
public class TriggerType extends LoggingObject implements UserType 
{
	/**
	 * Two columns in fixed order: schedule text, then start timestamp. nullSafeGet uses names[0]
	 * and names[1], and nullSafeSet uses index and index + 1 in this same order.
	 */
	private static final int[] SQL_TYPES = {Types.VARCHAR, Types.TIMESTAMP};
	
	/** Character used as a separator to separate the trigger string from the start date in the cached form
	 */
	private static final char TRIGGER_STRING_DATE_SEPARATOR = '#';
	
	/** @inheritDoc */
	public Object assemble(Serializable cached, Object owner) throws HibernateException
	{
		Trigger trigger = null;
		if (cached != null)
		{
			if (isTraceEnabled())
			{
				trace("Assembling from: " + cached);
			}
            // The cached form is "<schedule>#<start millis>". For example, "3600000#1000" gives
            // schedule "3600000" and start new Date(1000). The '#' is escaped because split takes
            // a regex.
            String[] triggerStringStartDate = cached.toString().split("\\"+TRIGGER_STRING_DATE_SEPARATOR);
            // Both parts are required; text without the separator fails at index 1.
            trigger = createTrigger(triggerStringStartDate[0], new Date(Long.parseLong(triggerStringStartDate[1]))); 
			if (isTraceEnabled())
			{
				trace("Assembled to: " + trigger);
			}
		}
		return trigger;
	}

	/** @inheritDoc */
	public Object deepCopy(Object value) throws HibernateException
	{
		Object obj = null;
		if (value != null)
		{
			// The type is mutable, so Hibernate's snapshot needs its own cloned trigger.
			obj = ((org.quartz.spi.MutableTrigger)value).clone();
		}
		return obj;
	}

	/** @inheritDoc */
	public Serializable disassemble(Object value) throws HibernateException
	{
		if (isTraceEnabled())
		{
			trace("Disaassembling:" + value);
		}
		// Anything that is not a Trigger, including null, caches as null.
		return (value != null) && (value instanceof Trigger) ? 
            getTriggerString((Trigger)value) + TRIGGER_STRING_DATE_SEPARATOR + ((Trigger)value).getStartTime().getTime() :
            null;
	}
	
	/** @inheritDoc */
	public boolean equals(Object x, Object y) throws HibernateException 
	{
		debug("Comparing " + x + " to " + y);
		boolean equals = ObjectUtil.equals(x, y);
		debug("Result: " + equals);
		return equals;
	}
	
	/** @inheritDoc */
	public int hashCode(Object x) throws HibernateException 
	{
		// Null hashes to 0.
		return (x != null) ? x.hashCode() : 0;
	}
	
	/** @inheritDoc */
	public boolean isMutable() 
	{
		// As defined by UserType, this is ok
		return true;
	}
	
	/* Helper methods */
	
	/** Creates a trigger from the string representation from,
	 * i.e. a cron string or repeat interval (see {@link #getTriggerString(Trigger)}
	 * @param triggerString string represent of trigger
	 * @param startDate start date of the trigger
	 * @return trigger object created from the triggerString
	 * @throws HibernateException if anything goes wrong creating the trigger
	 */
	private Trigger createTrigger(String triggerString, Date startDate) throws HibernateException
	{
		try 
		{
			// A ParseException from the schedule text becomes a HibernateException.
			return ScheduleableUtils.createTrigger(startDate, triggerString);
		} 
		catch (ParseException exc) 
		{
			throw new HibernateException(exc);
		}
	}

	/** @inheritDoc */
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException
	{
		Trigger trigger = null;
		String schedName = names[0];
		String startTimeName = names[1];
		if (isTraceEnabled())
		{
			trace("nullSafeGet:  schedule column name: " + schedName + ", start time column name: " + startTimeName);
		}
		String scheduleString = rs.getString(schedName);
		if (isTraceEnabled())
		{
			trace("nullSafeGet: schedule string is: " + scheduleString);
		}
		Date startDate = null;
        // Only interested if start date is non-null
		if (rs.getObject(startTimeName) != null)
		{
			startDate = new Date(rs.getTimestamp(startTimeName).getTime());
			if (isTraceEnabled())
			{
				trace("nullSafeGet: start date is: " + startDate);
			}
		}
		// A NULL schedule column gives a null trigger whatever the start date.
		if (scheduleString != null)
		{
            trigger = createTrigger(scheduleString, startDate);
		}
		if (isTraceEnabled())
		{
			trace("nullSafeGet: trigger is: " + trigger);
		}
		return trigger;
	}
	
	/** Returns the string representation of the trigger as defined by the means a 
	 * 	trigger repeats itself:
	 * 	<pre>
	 * 		Cron interval: cron schedule (i.e. the string)
	 * 		Simple interval: repeat interval
	 * 	</pre>
	 * @param trigger the trigger from which the string should be derived
	 * @return the schedule part of the trigger (i.e. cron schedule string or repeat interval)
	 * 	or <code>null</code> if the trigger has no schedule parts (or is unknown)
	 */
	private String getTriggerString(Trigger trigger)
	{
        String triggerString = null;
		if (trigger instanceof CronTrigger)
		{
            triggerString = ((CronTrigger)trigger).getCronExpression();
		}
		else if (trigger instanceof SimpleTrigger)
		{
            // Simple triggers keep only the repeat interval in milliseconds as decimal text, e.g.
            // "60000".
            triggerString = Long.toString(((SimpleTrigger)trigger).getRepeatInterval());
		}
        return triggerString;
	}

	/** @inheritDoc */
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException
	{
		String triggerString = null;
		Timestamp startTime = null;
		if (isTraceEnabled())
		{
			trace("nullSafeSet: value is: " + value);
		}
		if (value != null)
		{
            triggerString = getTriggerString((Trigger)value);
			startTime = ((Trigger)value).getStartTime() != null ? new Timestamp(((Trigger)value).getStartTime().getTime()) : null;
		}
		if (isTraceEnabled())
		{
			trace("nullSafeSet: trigger string is: " + triggerString + ", start time is: " + startTime);
		}
		
		// Each column is set on its own. A missing schedule writes SQL NULL typed as VARCHAR.
		if (triggerString !=  null)
		{
			st.setString(index, triggerString);
		}
		else
		{
			st.setNull(index, Types.VARCHAR);
		}
		if (startTime != null)
		{
			// The start time goes in the column after the schedule, matching SQL_TYPES.
			st.setTimestamp(index + 1, startTime);
		}
		else
		{
			st.setNull(index + 1, Types.TIMESTAMP);
		}
	}

	/** @inheritDoc */
	public Object replace(Object original, Object target, Object owner)
			throws HibernateException
	{
		if (isTraceEnabled())
		{
			trace("Original: " + original + ", target: " + target + ", owner: " + owner);
		}
		// Returns the original instance itself; target and owner are not used.
		return original;
	}

	/** @inheritDoc */
	public Class returnedClass()
	{
		return Trigger.class;
	}

	/** @inheritDoc */
	public int[] sqlTypes()
	{
		return SQL_TYPES;
	}

}
