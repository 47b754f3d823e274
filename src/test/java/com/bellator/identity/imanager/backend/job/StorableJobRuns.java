package com.bellator.identity.imanager.backend.job;

import static org.junit.Assert.assertNotNull;

import com.bellator.identity.common.data.DefaultStorableJob;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;
import com.bellator.identity.imanager.backend.service.SchedulerService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.quartz.SimpleTrigger;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stores a job as the program does (tnt_config.storablejob), hands it to the scheduler service and
 * waits for its run to be recorded.
 */
public class StorableJobRuns {

	private final SchedulerService schedulerService;
	private final StorableJobDao storableJobDao;
	private final TransactionTemplate tt;

	public StorableJobRuns(SchedulerService schedulerService, StorableJobDao storableJobDao, PlatformTransactionManager transactionManager) {
		this.schedulerService = schedulerService;
		this.storableJobDao = storableJobDao;
		this.tt = new TransactionTemplate(transactionManager);
	}

	/** An active job repeating hourly, first due one second from now. */
	public DefaultStorableJob save(String name, String command, Map<String, String> attributes) {
		final DefaultStorableJob job = new DefaultStorableJob();
		job.setName(name);
		job.setCommand(command);
		job.setActive(true);
		job.setAttributes(new HashMap<String, String>(attributes));
		SimpleTriggerImpl trigger = new SimpleTriggerImpl(name, "test", SimpleTrigger.REPEAT_INDEFINITELY, 3600000L);
		trigger.setStartTime(new Date(System.currentTimeMillis() + 1000));
		job.setSchedule(trigger);
		return tt.execute(new TransactionCallback<DefaultStorableJob>() {
			public DefaultStorableJob doInTransaction(TransactionStatus status) {
				return (DefaultStorableJob) storableJobDao.save(job);
			}
		});
	}

	public StorableJob load(final int id) {
		return tt.execute(new TransactionCallback<StorableJob>() {
			public StorableJob doInTransaction(TransactionStatus status) {
				return storableJobDao.getById(id);
			}
		});
	}

	/** Schedules the stored job, waits until its run is recorded, then unschedules and deletes it. */
	public StorableJob run(DefaultStorableJob job) throws Exception {
		schedulerService.addJob(job);
		try {
			return awaitRun(job);
		} finally {
			remove(job);
		}
	}

	/** Waits until the scheduled job's run is recorded in the store. */
	public StorableJob awaitRun(DefaultStorableJob job) throws Exception {
		long until = System.currentTimeMillis() + 60000;
		StorableJob stored = load(job.getId());
		while (stored.getLastExecutionTime() == null && System.currentTimeMillis() < until) {
			Thread.sleep(250);
			stored = load(job.getId());
		}
		assertNotNull("the job ran and recorded its run", stored.getLastExecutionTime());
		return stored;
	}

	/** Unschedules the job and deletes it from the store. */
	public void remove(final DefaultStorableJob job) throws Exception {
		schedulerService.removeJob(job);
		tt.execute(new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				storableJobDao.delete(storableJobDao.getById(job.getId()));
				return null;
			}
		});
	}
}
