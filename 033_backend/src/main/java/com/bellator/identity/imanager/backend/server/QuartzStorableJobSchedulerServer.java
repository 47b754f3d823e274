/*
 * Exposes a Quartz scheduler as a SOAP scheduling service whose jobs come from stored job records.
 * init must be called once, after the setters have supplied the scheduler, job DAO, transaction
 * manager and executor. It registers for bus events, loads the stored jobs inside a read-only
 * transaction and, when a trigger file path is set, polls for that file every 30 seconds.
 * reloadJobs deletes every job in this class's group and re-adds each active, non-cron stored job
 * through addJob, which builds a JobDetail from a Spring bean or a job class. Bus events either
 * remove one job or request a delayed full reload, and a failed reload can schedule a retry on the
 * shared executor.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.RepeatingThread;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.DefaultStorableJob;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;
import com.bellator.identity.imanager.backend.event.SchedulerEvent;
import com.bellator.identity.imanager.backend.event.SchedulerJobRemovalEvent;
import com.bellator.identity.imanager.backend.event.SchedulerReloadJobsEvent;
import com.bellator.identity.imanager.backend.job.AbstractQuartzStorableJobExecutionAction;
import com.bellator.identity.imanager.backend.service.SchedulerService;
import com.bellator.identity.imanager.backend.service.SchedulerServiceException;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.spi.MutableTrigger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Every public operation returns early unless this instance won the single-instance check in init.
 */
@SuppressWarnings("rawtypes")
@WebService(endpointInterface = "com.bellator.identity.imanager.backend.service.SchedulerService", serviceName = "SchedulerService", portName = "SchedulerService")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class QuartzStorableJobSchedulerServer extends LoggingObject implements SchedulerService,
		ApplicationContextAware {
	/**
	 * Every job and trigger added here is put in this group, and getJobs and reloadJobs look only
	 * at this group.
	 */
	private static final String GROUP_NAME = QuartzStorableJobSchedulerServer.class.getName();
	/**
	 * A command starting with this prefix names a Spring bean; any other command is read as a job
	 * class name.
	 */
	private static final String BEAN_CMD_PREFIX = "bean:";
	private Scheduler scheduler = null;
	/**
	 * Volatile because isSchedulerActive can read it from another thread than the one that pauses
	 * or resumes.
	 */
	private volatile boolean paused = false;
	private StorableJobDao storableJobDao = null;
	private ApplicationContext applicationContext;
	private PlatformTransactionManager transactionManager;
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Seconds until the pending reload retry; zero means no retry is pending, and the retry task
	 * does nothing once it has been reset to zero.
	 */
	private AtomicInteger schedulerReloadErrorRetryDuration = new AtomicInteger(0);
	/**
	 * Static, so it is shared by every instance in the class loader; the first init to flip it
	 * wins.
	 */
	private static AtomicBoolean oneInstanceActive = new AtomicBoolean();
	/**
	 * Set only by the instance that wins in init; an instance that loses stays inactive and
	 * ignores all calls.
	 */
	private boolean isActive = false;
	/**
	 * Path of a file whose presence asks for a reload; null turns the polling off.
	 */
	private String scheduleTriggerFile;

	public void setScheduleTriggerFile(String scheduleTriggerFile) {
		this.scheduleTriggerFile = scheduleTriggerFile;
	}

	public String getScheduleTriggerFile() {
		return scheduleTriggerFile;
	}

	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}

	/**
	 * Used for transactionally isolated job loading thread
	 * 
	 * @return transaction manager used
	 */
	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	/**
	 * Specify transaction manager used
	 * 
	 * @param transactionManager
	 *            transaction manager to use for discrete transaction load operations
	 */
	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	/**
	 * Initialize the scheduler after construction - must be called manually. Loads the stored jobs and, if a trigger file
	 * is configured, periodically checks it for an explicit reload request
	 */
	public void init() {
		/* Ensure only one instance is ever active */
		if (oneInstanceActive.compareAndSet(false, true)) {
			try {
				if (isDebugEnabled())
					debug("Initializing");
				// Must be set before the reload, since reloadJobs returns at once while inactive.
				isActive = true;

				// Registers the @EventSubscriber method onEvent with the event bus.
				AnnotationProcessor.process(this);

				/* Create transactionally isolated job check */
				TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
				// The DAO reads run inside this read-only transaction.
				tt.setReadOnly(true);
				// A ServiceException from the reload is logged and swallowed so that startup goes
				// on to set up polling.
				tt.execute(new TransactionCallback() {
					@Override
					public Object doInTransaction(TransactionStatus status) {
						try {
							reloadJobs();
						} catch (ServiceException e) {
							error("Failed to load jobs on startup", e);
						}
						return null;
					}
				});

				/*
				 * If explicit scheduler jobs check is being used wake up periodically to check for a change in files
				 */
				if (getScheduleTriggerFile() != null) {
					// Runs at once and then every 30 seconds; the file is deleted only after a
					// successful reload, so a failed reload leaves it for the next poll to retry.
					getScheduledExecutorService().scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
							if (isTraceEnabled())
								trace("Checking for trigger reload file {}", getScheduleTriggerFile());
							File triggerFile = new File(getScheduleTriggerFile());
							if (triggerFile.exists()) {

								if (isDebugEnabled())
									debug("Explicit reload trigger file {} found, reloading jobs", getScheduleTriggerFile());

								try {
									reloadJobs();
									triggerFile.delete();
								} catch (Exception e) {
									warn("Failed to reload jobs on trigger file", e);
								}
							}
						}
					}, 0, 30, TimeUnit.SECONDS);
				}
			} finally {
				oneInstanceActive.set(true);
			}
		} else {
			// The losing instance keeps isActive false, so all of its service methods do nothing.
			warn("Another scheduler instance active.  This one will do nothing");
		}

	}

	@Override
	public long addJob(DefaultStorableJob job) throws ServiceException {
		// Returns 0 for "not scheduled"; otherwise the result is the first fire time in epoch
		// milliseconds.
		if (!isActive)
			return 0;

		if (isDebugEnabled())
			debug("Adding job: " + job);
		try {
			/* Only named or stored job classes may be added, cron is not allowed */
			if (job.getUsesCron()) {
				// Cron jobs are refused here, and reloadJobs filters them out before calling this
				// method.
				throw new ServiceException(1001, new IllegalArgumentException("Cron jobs cannot be added"));
			}

			/* Without a class or bean name, the job is entirely invalid */
			if (!StringUtil.defined(job.getCommand())) {
				throw new ServiceException(1001, new IllegalArgumentException(
						"No class or bean name defined for job"));
			}

			/* Don't schedule when not active */
			if (!job.isActive()) {
				// An inactive job is not an error: it is simply not scheduled, and 0 is returned.
				debug("Attempted to schedule job that is not active");
				return 0;
			}

			// The trigger is named after the job, e.g. name "report" with id 42 gives
			// "report_42_trigger", so each stored job has its own trigger key.
			if (job.getSchedule() instanceof AbstractTrigger) {
				((AbstractTrigger) job.getSchedule()).setName(getJobScheduledName(job) + "_trigger");
				((AbstractTrigger) job.getSchedule()).setGroup(GROUP_NAME);
			} else {
				warn("Trigger is not instance of AbstractTrigger, cannot override name/group");
			}

			JobDetail jobDetail = createJobDetail(job);
			if (isDebugEnabled()) {
				debug("JobDetail is " + jobDetail);
			}

			// A start time in the past is moved to the next fire time after now; e.g. a daily
			// 09:00 trigger added at 10:30 starts the next day at 09:00.
			if (job.getSchedule().getStartTime().compareTo(new Date()) == -1) {
				if (isDebugEnabled()) {
					debug("Adjusting job start time to next fire time as start time is in the past.  Next fire time is: "
							+ job.getSchedule().getFireTimeAfter(new Date()));
				}

				// Only a MutableTrigger can have its start time changed, so any other trigger with
				// a past start is rejected.
				if (!(job.getSchedule() instanceof MutableTrigger)) {
					throw new IllegalArgumentException("Trigger is not mutable");
				}
				((MutableTrigger) job.getSchedule()).setStartTime(job.getSchedule().getFireTimeAfter(new Date()));
			}
			// Quartz returns the first time the trigger will fire.
			Date startTime = scheduler.scheduleJob(jobDetail, job.getSchedule());
			if (isDebugEnabled())
				debug("Job will start at: " + startTime);
			return startTime != null ? startTime.getTime() : 0;
		} catch (ClassNotFoundException e) {
			error("Error", e);
			// A missing class and a missing bean both map to code 1804; IllegalArgumentException
			// from createJobDetail is not caught here and reaches the caller.
			throw new SchedulerServiceException(1804, e);
		} catch (SchedulerException e) {
			error("Error", e);
			throw new SchedulerServiceException(1806, e);
		} catch (NoSuchBeanDefinitionException e) {
			error("Error", e);
			throw new SchedulerServiceException(1804, e);
		}

	}

	/**
	 * Builds the Quartz job detail from the job's command and tags it with the context, scheduled
	 * name, group and stored job id.
	 */
	@SuppressWarnings("unchecked")
	private JobDetail createJobDetail(StorableJob job) throws ClassNotFoundException {
		Object jobObj = null;
		if (job.getCommand().startsWith(BEAN_CMD_PREFIX)) {
			// Removes every occurrence of the prefix, e.g. "bean:cleanupJob" gives the bean name
			// "cleanupJob".
			String beanName = job.getCommand().replace(BEAN_CMD_PREFIX, "");
			if (isDebugEnabled())
				debug("Loading job detail from bean: " + beanName);
			// Throws NoSuchBeanDefinitionException when no bean has that name, which addJob maps
			// to code 1804.
			jobObj = applicationContext.getBean(beanName);
		} else {
			/* Uses manual instantiation */
			Class jobClass = Class.forName(job.getCommand());
			/* Job class must extend this class in order to be a managed executed job */
			if (!AbstractQuartzStorableJobExecutionAction.class.isAssignableFrom(jobClass)) {
				// Only subclasses of the storable job execution action may be scheduled from a
				// class name.
				throw new IllegalArgumentException("Class " + jobClass + " is not a valid job class");
			}

			jobObj = new JobDetailImpl();
			((JobDetailImpl) jobObj).setJobClass(jobClass);
		}

		Object o = null;

		/* Inject the application context object so that jobs can use access to all services */
		if (jobObj instanceof JobDetailFactoryBean) {
			((JobDetailFactoryBean) jobObj).setApplicationContext(applicationContext);
			((JobDetailFactoryBean) jobObj).setApplicationContextJobDataKey("applicationContext");
			// The factory bean yields the JobDetail it builds, with the context stored under the
			// "applicationContext" key.
			o = ((JobDetailFactoryBean) jobObj).getObject();
		} else if (jobObj instanceof JobDetailImpl) {
			o = (JobDetailImpl) jobObj;
		}

		// Both paths converge here; a bean that is neither a JobDetailFactoryBean nor a
		// JobDetailImpl leaves o null and is rejected below.
		if (o != null && o instanceof JobDetailImpl) {
			/* Inject context, scheduler info, and a named reference for the scheduled instance */
			((JobDetailImpl) o).getJobDataMap().put("applicationContext", applicationContext);
			((JobDetailImpl) o).setName(getJobScheduledName(job));
			((JobDetailImpl) o).setGroup(GROUP_NAME);
			((JobDetailImpl) o).getJobDataMap().put("storableJobId", job.getId());
			// The detail uses the same name and group that removeJob uses to build its JobKey, so
			// the two must stay in step.
			return (JobDetail) o;

		} else {
			// Reports the bean's class so a misconfigured bean can be identified.
			throw new IllegalArgumentException("Unhandled job detail type: " + (jobObj != null ? jobObj.getClass() : null));
		}
	}

	private String getJobScheduledName(StorableJob job) {
		// E.g. name "report" and id 42 give "report_42"; the id keeps same-named jobs apart.
		return job.getName() + "_" + job.getId();
	}

	@Override
	public Set<JobKey> getJobs() throws ServiceException {
		if (!isActive)
			return new HashSet<JobKey>();

		try {
			// Returns only this service's group, so jobs other code puts in the same scheduler are
			// left alone by reloadJobs.
			Set<JobKey> jobs = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(GROUP_NAME));
			return jobs;
		} catch (SchedulerException e) {
			error("Error", e);
			throw new SchedulerServiceException(1807, e);
		}
	}

	@Override
	public boolean isSchedulerActive() throws ServiceException {
		// True only on the active instance while it is not paused by stopScheduler.
		return isActive && !paused;
	}

	@Override
	public synchronized void reloadJobs() throws ServiceException {
		if (!isActive)
			return;

		boolean doReload = false;

		try {
			if (isDebugEnabled())
				debug("Reloading jobs - unscheduling existing");
			/*
			 * Unschedule all jobs that are already schedule - this will handle updates as well
			 */
			Set<JobKey> jobNames = getJobs();
			// Deleting every current job first means edited or removed records replace or drop
			// their old versions after the reload.
			for (JobKey key : jobNames) {
				if (isDebugEnabled())
					debug("Descheduling " + key + " on reload");
				scheduler.deleteJob(key);
			}

			/*
			 * Get all jobs from the datastore - then try and schedule those that are due to execute
			 */
			List jobs = storableJobDao.getAll();
			if (isDebugEnabled())
				debug("Checking " + jobs.size() + " for possible scheduling");

			for (int i = 0; i < jobs.size(); i++) {
				StorableJob job = (StorableJob) jobs.get(i);

				/* Don't schedule non-active jobs, just ignore */
				if (isDebugEnabled())
					debug("Checking job: " + job);

				// A job needs a schedule, no cron use and the active flag to be added here.
				if ((job.getSchedule() != null) && !job.getUsesCron() && job.isActive()) {
					/* The job is scheduled and isn't cron, so schedule it with Quartz */
					if (isDebugEnabled())
						debug("Job is scheduled and not cron-based - will schedule");
					try {
						// Each job is added on its own; one failure is logged and marks a retry,
						// but the remaining jobs are still added.
						addJob((DefaultStorableJob) job);
					} catch (Exception e) {
						error("Failed to add job: " + job.getName(), e);
						doReload = true;
					}
				}
			}

			if (!doReload) {
				// A fully successful reload clears the retry delay, which also turns any pending
				// retry into a no-op.
				schedulerReloadErrorRetryDuration.set(0);
			}

		} catch (Exception e) {
			// A failure outside the per-job loop, such as a DAO error, also asks for a retry
			// before the exception reaches the caller.
			doReload = true;
			error("Failed to reload jobs", e);
			throw new SchedulerServiceException(1805, e);
		} finally {
			/* Job reload was a failure, so try again to get it right by rescheduling a reload */
			if (doReload && schedulerReloadErrorRetryDuration.get() == 0) {
				// The branch runs only while the counter is zero, so the delay is min(0 + 5, 60) =
				// 5 seconds.
				schedulerReloadErrorRetryDuration.set(Math.min((schedulerReloadErrorRetryDuration.get() + 5), 60));
				if (isDebugEnabled()) {
					debug("reload() jobs had at least one failure.  Trying again in " + schedulerReloadErrorRetryDuration.get()
							+ " seconds");
				}
				// The retry runs on the shared executor; its ServiceException is ignored since
				// reloadJobs has already logged it.
				getScheduledExecutorService().schedule(new Runnable() {
					@Override
					public void run() {
						// Skips the reload when a successful reload has reset the counter in the
						// meantime.
						if (schedulerReloadErrorRetryDuration.get() > 0) {
							try {
								reloadJobs();
							} catch (ServiceException e) {
								/* No point in logging, already handled */
							}
						}
					}
				}, schedulerReloadErrorRetryDuration.get(), TimeUnit.SECONDS);
			}
		}
	}

	@Override
	public void removeJob(DefaultStorableJob job) throws ServiceException {
		if (!isActive)
			return;

		if (isDebugEnabled())
			debug("Removing job: " + job);
		try {
			// Builds the key from the same name and group createJobDetail gives the detail, so the
			// job with this name and id is deleted.
			scheduler.deleteJob(JobKey.jobKey(getJobScheduledName(job), GROUP_NAME));
		} catch (SchedulerException e) {
			error("Error", e);
			throw new SchedulerServiceException(1805, e);
		}
	}

	@Override
	public void startScheduler() throws ServiceException {
		if (!isActive)
			return;

		if (isDebugEnabled())
			debug("Starting scheduler");
		try {
			// Only resumes jobs paused by stopScheduler; a running scheduler is left as it is.
			if (paused) {
				scheduler.resumeAll();
				paused = false;
			}
		} catch (SchedulerException e) {
			error("Error", e);
			throw new SchedulerServiceException(1801, e);
		}
	}

	@Override
	public void stopScheduler() throws ServiceException {
		if (!isActive)
			return;

		if (isDebugEnabled())
			debug("Stopping scheduler");
		try {
			// The paused flag makes repeated stop calls do nothing until startScheduler resumes.
			if (!paused) {
				scheduler.pauseAll();
				paused = true;
			}
		} catch (SchedulerException e) {
			error("Error", e);
			throw new SchedulerServiceException(1802, e);
		}
	}

	public StorableJobDao getStorableJobDao() {
		return storableJobDao;
	}

	public void setStorableJobDao(StorableJobDao storableJobDao) {
		this.storableJobDao = storableJobDao;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		this.applicationContext = context;
	}

	@Override
	protected void finalize() throws Throwable {
		/* Shutdown the scheduler before completely finalizing */
		if (scheduler != null) {
			// Shuts the Quartz scheduler down when this object is finalized.
			scheduler.shutdown();
		}
	}

	/**
	 * Used for debugging scheduled jobs only
	 */
	private class SchedulerDebugThread extends RepeatingThread {
		/**
		 * Prints the count of jobs in this group, then for each trigger its job name, class,
		 * start, last fire and next fire times, to standard output.
		 */
		public SchedulerDebugThread(final Scheduler scheduler) {
			super(SchedulerDebugThread.class.getName(), new Runnable() {
				@Override
				public void run() {
					try {
						Set<JobKey> jobs = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(GROUP_NAME));
						System.out.println("There are currently " + jobs.size() + " jobs scheduled");
						for (JobKey job : jobs) {
							JobDetail detail = scheduler.getJobDetail(job);
							List<? extends Trigger> triggers = scheduler.getTriggersOfJob(job);
							for (Trigger trigger : triggers) {
								System.out.println("Job: "
										+ ((detail instanceof JobDetailImpl) ? "name = " + ((JobDetailImpl) detail).getName() + ", " : "")
										+ "job class = " + detail.getJobClass() + ", started at = "
										+ (trigger != null ? trigger.getStartTime().toString() : "N/A") + ", last fire time = "
										+ (trigger != null && trigger.getPreviousFireTime() != null ? trigger.getPreviousFireTime().toString() : "N/A")
										+ ", next fire time = " + (trigger != null ? trigger.getNextFireTime().toString() : "N/A"));
							}
						}
					} catch (SchedulerException e) {
						error("Error", e);
					}

				}
			}, 30000l);
			// Low priority and daemon, so the printing neither competes with work nor keeps the
			// JVM alive.
			this.setPriority(Thread.MIN_PRIORITY);
			this.setDaemon(true);
		}
	}

	/**
	 * Remove and reload scheduled jobs based on incoming schedule events.
	 * 
	 * @param schedEvent
	 */
	@EventSubscriber(eventClass = SchedulerEvent.class)
	public synchronized void onEvent(SchedulerEvent schedEvent) {
		// Inactive instances ignore all bus events.
		if (!isActive)
			return;

		try {
			if (isDebugEnabled())
				debug("Received scheduler event: " + schedEvent);

			// A removal event removes only its own job and only if it is a DefaultStorableJob; a
			// reload event schedules a full reload after 5 seconds, so a burst of changes is
			// handled by delayed reloads rather than at once.
			StorableJob job = schedEvent.getStorableJob();
			/*
			 * Handle an event one of two ways: remove a job or reload all.
			 */
			if (schedEvent instanceof SchedulerJobRemovalEvent && job instanceof DefaultStorableJob) {
				/* Event contains job + action */
				removeJob((DefaultStorableJob) job);
			} else if (schedEvent instanceof SchedulerReloadJobsEvent) {
				/*
				 * Schedule a reload after a slight delay - this is to batch changes to avoid constant job reloads for changes
				 */
				getScheduledExecutorService().schedule(new Runnable() {
					@Override
					public void run() {
						// The delayed reload runs on an executor thread, so it opens its own
						// read-only transaction for the DAO reads.
						TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
						tt.setReadOnly(true);
						tt.execute(new TransactionCallback() {
							@Override
							public Object doInTransaction(TransactionStatus status) {
								try {
									reloadJobs();
								} catch (ServiceException e) {
									error("Failed to load jobs on event", e);
								}
								return null;
							}
						});
					}
				}, 5, TimeUnit.SECONDS);
			} else {
				// A removal event whose job is not a DefaultStorableJob also lands here and is
				// only logged.
				warn("Unhandled scheduler event: " + schedEvent);
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the event bus's other subscribers are not
			// affected.
			error("Error processing scheduler event", e);
		}
	}
}
