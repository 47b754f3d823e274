package com.bellator.identity.common.jaxb.adapters;

import com.bellator.identity.common.data.ScheduleableUtils;
import com.bellator.identity.common.data.SimpleTrigger;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.quartz.CronTrigger;
import org.quartz.Trigger;

public class TriggerAdapter extends XmlAdapter<SimpleTrigger, Trigger> {

    @Override
    public Trigger unmarshal(SimpleTrigger val) throws Exception {
        // Null maps to null; the stored start time is epoch milliseconds.
        return (val != null) ? ScheduleableUtils.createTrigger(new Date(val.getStartTime()), val.getCronExpression()) : null;
    }
    
    @Override
    public SimpleTrigger marshal(Trigger val) throws Exception {
        // A repeating trigger is written as its interval in milliseconds and a cron trigger as its
        // expression, the two forms unmarshal reads; any other trigger, or null, throws.
        if (val instanceof org.quartz.SimpleTrigger) {
            return new SimpleTrigger(val.getStartTime().getTime(), String.valueOf(((org.quartz.SimpleTrigger)val).getRepeatInterval()));
        }
        if (!(val instanceof CronTrigger)) {
            throw new IllegalArgumentException();
        }
        return new SimpleTrigger(val.getStartTime().getTime(), ((CronTrigger)val).getCronExpression());
    }

}
