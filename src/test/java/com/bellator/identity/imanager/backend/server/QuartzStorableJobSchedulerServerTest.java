/*
 * Drives the context's scheduler service through stored jobs created with StorableJobRuns, which
 * works on the same scheduler service, job DAO and transaction manager as the tests. A job is
 * saved, scheduled, awaited until a run is recorded, and removed, with the scheduler's job list
 * checked by Quartz key at each step. The reload path publishes an event on the EventBus and polls
 * until the stored job shows up, since it may appear only after publish returns. Another test
 * reads the service's generated WSDL from the XFire registry.
 */
package com.bellator.identity.imanager.backend.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellator.identity.common.data.DefaultStorableJob;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;
import com.bellator.identity.imanager.backend.event.SchedulerReloadJobsEvent;
import com.bellator.identity.imanager.backend.job.QuartzAutoGroupRebuildJob;
import com.bellator.identity.imanager.backend.job.StorableJobRuns;
import com.bellator.identity.imanager.backend.service.SchedulerService;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.bushe.swing.event.EventBus;
import org.codehaus.xfire.XFire;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The scheduler service of the running context schedules stored jobs, runs them and records
 * their runs.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class QuartzStorableJobSchedulerServerTest {

	/**
	 * Quartz group of the stored jobs; with a key name made of the job name, an underscore and the
	 * ID, it identifies one job.
	 */
	private static final String GROUP = QuartzStorableJobSchedulerServer.class.getName();

	@Autowired
	private SchedulerService schedulerService;
	@Autowired
	private StorableJobDao storableJobDao;
	@Autowired
	private PlatformTransactionManager transactionManager;
	@Autowired
	private XFire xfire;

	private StorableJobRuns runs;

	@Before
	public void setUp() {
		// A new helper for each test, built on the injected beans, so its saves and removals go
		// through the same scheduler and database.
		runs = new StorableJobRuns(schedulerService, storableJobDao, transactionManager);
	}

	@Test
	public void scheduledJobIsListedFiresRecordsItsRunAndIsRemoved() throws Exception {
		DefaultStorableJob job = runs.save("apitest-scheduler", QuartzAutoGroupRebuildJob.class.getName(), Collections.<String, String>emptyMap());
		// The key is built as the scheduler names it, e.g. job apitest-scheduler with ID 42 gives
		// apitest-scheduler_42 in GROUP.
		JobKey key = JobKey.jobKey(job.getName() + "_" + job.getId(), GROUP);

		schedulerService.addJob(job);
		assertTrue(schedulerService.getJobs().contains(key));
		// Blocks until a run of the job has been recorded, then returns the stored job as it was
		// saved at that point.
		StorableJob run = runs.awaitRun(job);
		runs.remove(job);
		assertFalse(schedulerService.getJobs().contains(key));
		// The recorded update time must be no earlier than the recorded last execution time.
		assertTrue(run.getUpdateTime().compareTo(run.getLastExecutionTime()) >= 0);

		// Stopping and then restarting leaves the scheduler active for the tests that follow in
		// the same context.
		schedulerService.stopScheduler();
		assertFalse(schedulerService.isSchedulerActive());
		schedulerService.startScheduler();
		assertTrue(schedulerService.isSchedulerActive());
	}

	@Test
	public void serviceIsExportedWithItsWsdl() throws Exception {
		ByteArrayOutputStream wsdl = new ByteArrayOutputStream();
		// Writes the WSDL of the service registered as SchedulerService; finding the reloadJobs
		// operation in it shows the service is exported with that operation.
		xfire.generateWSDL("SchedulerService", wsdl);
		assertTrue(wsdl.toString("UTF-8").contains("reloadJobs"));
	}

	@Test
	public void reloadEventSchedulesStoredJobs() throws Exception {
		DefaultStorableJob job = runs.save("apitest-reload", QuartzAutoGroupRebuildJob.class.getName(), Collections.<String, String>emptyMap());
		JobKey key = JobKey.jobKey(job.getName() + "_" + job.getId(), GROUP);
		try {
			EventBus.publish(new SchedulerReloadJobsEvent(this));
			// Polls every 250 ms for up to 20 seconds, because the job may be scheduled only after
			// publish returns.
			long until = System.currentTimeMillis() + 20000;
			while (!schedulerService.getJobs().contains(key) && System.currentTimeMillis() < until) {
				Thread.sleep(250);
			}
			assertTrue(schedulerService.getJobs().contains(key));
		} finally {
			// Removal sits in finally so that a failed wait does not leave the stored job
			// scheduled for later tests.
			runs.remove(job);
		}
	}
}
