/*
 * Periodically writes the Hibernate session factory's statistics to the debug log. The setters
 * must be called before init. init then starts a one-shot task on the injected executor, and that
 * task logs and schedules itself again, so the output repeats every debugPeriodMs for as long as
 * the executor runs it.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.logging.LoggingObject;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.hibernate.SessionFactory;

public class HibernateStatisticsDebug extends LoggingObject {

    private ScheduledExecutorService scheduledExecutorService;

    private SessionFactory sesssionFactory;

    /**
     * Delay in milliseconds before the first log line and between later ones. When it is null,
     * init schedules nothing.
     */
    private Long debugPeriodMs;

    public void init() {
        // Debug logging, the executor, the session factory, its statistics and the period must all
        // be present when init runs. If any check fails, no task is scheduled and nothing in this
        // class starts one later.
        if (isDebugEnabled() && getScheduledExecutorService() != null
                && getSessionFactory() != null && getSessionFactory().getStatistics() != null
                && getDebugPeriodMs() != null) {
            getScheduledExecutorService().schedule(new DebugRunnable(),
                    getDebugPeriodMs().longValue(), TimeUnit.MILLISECONDS);
        }
    }

    public Long getDebugPeriodMs() {
        return debugPeriodMs;
    }

    public void setDebugPeriodMs(Long debugPeriodMs) {
        this.debugPeriodMs = debugPeriodMs;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public void setScheduledExecutorService(ScheduledExecutorService executorService) {
        this.scheduledExecutorService = executorService;
    }

    public SessionFactory getSessionFactory() {
        return sesssionFactory;
    }

    public void setSessionFactory(SessionFactory sesssionFactory) {
        this.sesssionFactory = sesssionFactory;
    }

    /**
     * Re-arms itself after each run instead of using a fixed-rate schedule. The period is read
     * again on every pass, and the next delay only starts once logging has finished.
     */
    private class DebugRunnable implements Runnable {
        @Override
        public void run() {
            debug("Hibernate statistics: " + getSessionFactory().getStatistics());
            getScheduledExecutorService().schedule(this, getDebugPeriodMs().longValue(),
                    TimeUnit.MILLISECONDS);
        }
    }

}
