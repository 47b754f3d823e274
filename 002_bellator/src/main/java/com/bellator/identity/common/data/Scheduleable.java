package com.bellator.identity.common.data;

import java.util.Date;

import org.quartz.Trigger;

/**
 * Work that runs on a Quartz schedule and records when it last ran.
 */
public interface Scheduleable {

	Trigger getSchedule();

	void setSchedule(Trigger schedule);

	Date getLastExecutionTime();

	void setLastExecutionTime(Date lastExecutionTime);
}
