package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The XML form of a schedule: its start time in epoch milliseconds and its cron expression.
 */
@XmlType(name = "SimpleTriggerType")
@XmlAccessorType(XmlAccessType.FIELD)
public class SimpleTrigger {

	private long startTime;
	private String cronExpression;

	/**
	 * For JAXB, which fills the fields when it reads a schedule.
	 */
	private SimpleTrigger() {
	}

	public SimpleTrigger(long startTime, String cronExpression) {
		this.startTime = startTime;
		this.cronExpression = cronExpression;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getCronExpression() {
		return cronExpression;
	}
}
