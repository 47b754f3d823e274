/*
 * Converts Quartz triggers to and from SimpleTrigger for JAXB, keeping only a start time in epoch
 * milliseconds and a cron expression. Marshalling accepts only cron triggers, and unmarshalling
 * rebuilds a trigger through ScheduleableUtils.createTrigger.
 */
package com.bellator.identity.common.jaxb.adapters;

import com.bellator.identity.common.data.ScheduleableUtils;
import com.bellator.identity.common.data.SimpleTrigger;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.quartz.CronTrigger;
import org.quartz.Trigger;

/**
 * JAXB adapter for writing Trigger objects as SimpleTrigger objects.
 */
public class TriggerAdapter extends XmlAdapter<SimpleTrigger, Trigger> {

        /* (non-Javadoc)
         * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
         */
        @Override
        public Trigger unmarshal(SimpleTrigger val) throws Exception {
                // A null value maps to null, and the stored milliseconds become a Date again.
                return val != null ? ScheduleableUtils.createTrigger(new Date(val.getStartTime()), val.getCronExpression()) : null;
        }

        /* (non-Javadoc)
         * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
         */
        @Override
        public SimpleTrigger marshal(Trigger val) throws Exception {
                // Only a cron trigger has a cron expression, so any other trigger, including null,
                // is rejected.
                if (!(val instanceof CronTrigger)) {
                        throw new IllegalArgumentException();
                }
                
                // The start time is stored as milliseconds since the epoch.
                return new SimpleTrigger(val.getStartTime().getTime(), ((CronTrigger)val).getCronExpression());
        }
}
