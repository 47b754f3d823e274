/*
 * Base for data-access classes that read objects and metrics from a virtual management system.
 * Connections are made by the subclass through createConnection and kept in a Guava LoadingCache
 * keyed by the system, which hands each one to closeConnection when it is removed after sitting
 * idle for the configured lifetime. init must run after the lifetime is set and before
 * getConnection. The class also builds listener events, turns the named query intervals into
 * calendar ranges and sample intervals, and offers helpers for rounding and stepping calendars by
 * a sample interval and for replaying power-state changes.
 */
package com.bellator.identity.imanager.backend.dao.vms;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.VirtualManagementSystem;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.InvalidDataAccessResourceUsageException;

/**
 * Base class for VirtualManagementSystemDataDao implementations.
 * Handles connection caching and building data events for listeners
 */
public abstract class AbstractVirtualManagementSystemDataDaoImpl<T extends VirtualManagementSystemDataConnection>
    extends LoggingObject implements VirtualManagementSystemDataDao
{
    /**
     * Built only by init and null until then, so getConnection cannot work before init has run.
     */
    private LoadingCache<VirtualManagementSystem, T> connectionCache = null;

    /**
     * Idle time in milliseconds after which a cached connection is dropped and closed; Guava
     * rejects a negative duration, so the default of -1 must be replaced before init.
     */
    private long cachedConnectionLifetimeMs = -1;

    private ScheduledExecutorService scheduledExecutorService;

    public ScheduledExecutorService getScheduledExecutorService()
    {
        return scheduledExecutorService;
    }

    public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService)
    {
        this.scheduledExecutorService = scheduledExecutorService;
    }

    protected abstract T createConnection(VirtualManagementSystem vms) throws DataAccessException;

    protected abstract void closeConnection(T connection) throws DataAccessException;

    /**
     * Rejects a system whose type differs from what getExpectedVirtualManagementSystemType
     * returns, so getConnection only loads connections for systems of this implementation's type.
     */
    protected void validateVmsType(VirtualManagementSystem vms)
    {
        if (vms.getType() != getExpectedVirtualManagementSystemType())
        {
            throw new InvalidDataAccessResourceUsageException("VirtualManagementSystem type is not " +
                getExpectedVirtualManagementSystemType());
        }
    }

    public void init()
    {
        // Each read of an entry resets its idle clock. Any removal, whether expiry, replacement or
        // eviction, passes the connection to closeConnection; Guava does this cleanup during later
        // cache operations rather than on its own thread, so an idle connection can stay open past
        // its lifetime.
        connectionCache = CacheBuilder.newBuilder()
                .expireAfterAccess(getCachedConnectionLifetimeMs(), TimeUnit.MILLISECONDS)
                .removalListener(new RemovalListener<VirtualManagementSystem, T>()
                {
                    public void onRemoval(RemovalNotification<VirtualManagementSystem, T> removalNotification)
                    {
                        try
                        {
                            AbstractVirtualManagementSystemDataDaoImpl.this.closeConnection(removalNotification.getValue());
                        }
                        catch (Exception e)
                        {
                            // A close failure is only logged, so eviction goes on and the cache
                            // operation that triggered it is not disturbed.
                            warn("Error closing connection", e);
                        }
                    }
                })
                .build(new CacheLoader<VirtualManagementSystem, T>()
                {
                    @Override
                    public T load(VirtualManagementSystem vms) throws Exception
                    {
                        // Runs on a cache miss; Guava lets one thread load a given key while other
                        // callers for that key wait for the same result.
                        return createConnection(vms);
                    }
                });
    }

    /**
     * Returns the shared cached connection for the system, creating it on first use; it is not
     * reserved for the caller, so concurrent callers for one system get the same instance.
     */
    protected T getConnection(VirtualManagementSystem vms) throws DataAccessException
    {
        validateVmsType(vms);

        if (isDebugEnabled())
        {
            debug("Getting connection for VMS ID: " + vms.getId());
        }

        T connection = null;
        try
        {
            // The system object is the cache key, so lookups rely on its equals and hashCode.
            connection = connectionCache.get(vms);
        }
        catch (ExecutionException e)
        {
            // Checked failures from createConnection arrive wrapped in ExecutionException and are
            // rethrown as Spring's resource-failure exception with the cause kept.
            throw new DataAccessResourceFailureException("Failed to retrieve connection", e);
        }

        return connection;
    }

    /**
     * Empty hook a subclass may override; cached connections are closed only through the cache's
     * removal listener.
     */
    protected void releaseConnection(VirtualManagementSystem vms)
    {

    }

    public long getCachedConnectionLifetimeMs()
    {
        return cachedConnectionLifetimeMs;
    }

    public void setCachedConnectionLifetimeMs(long cachedConnectionLifetimeMs)
    {
        this.cachedConnectionLifetimeMs = cachedConnectionLifetimeMs;
    }

    protected VirtualManagementSystemDataEvent generateObjectReadEvent(
        Object parentObj, Object obj)
    {
        // Uses this DAO as the event source and carries the object just read together with its
        // parent.
        VirtualManagementSystemDataEvent evt = new VirtualManagementSystemDataEvent(this);
        evt.setParentObject(parentObj);
        evt.setDataObject(obj);
        return evt;
    }

    protected VirtualManagementSystemDataEvent generateErrorEvent(Object parentObject,
                                                                  String errorMessage, Throwable error)
    {
        // The error event carries the message and throwable along with the parent being read when
        // it failed; no data object is set.
        VirtualManagementSystemDataEvent evt = new VirtualManagementSystemDataEvent(this);
        evt.setParentObject(parentObject);
        evt.setErrorMessage(errorMessage);
        evt.setError(error);
        return evt;
    }

    private Calendar dateToCalendar(Date date)
    {
        // The conversion uses the JVM's default time zone and locale.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    protected Calendar getStart(VirtualMachineMetricQueryInterval queryInterval)
    {
        // Truncates now to the top of the current hour and then steps back: LAST_HOUR starts one
        // hour earlier, LAST_DAY at midnight of the previous day. At 14:37 on a Tuesday, LAST_HOUR
        // starts 13:00:00.000 and LAST_DAY starts Monday 00:00:00.000.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);

        switch (queryInterval)
        {
            case LAST_HOUR:
                cal.add(Calendar.HOUR_OF_DAY, -1);
                break;
            case LAST_DAY:
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.add(Calendar.DAY_OF_YEAR, -1);
                break;
            default:
                throw new IllegalArgumentException("Unhandled query interval: " + queryInterval);
        }

        return cal;
    }

    protected Calendar getEnd(VirtualMachineMetricQueryInterval queryInterval)
    {
        // Mirrors getStart at the other edge by pushing now to the last millisecond of the current
        // hour before stepping back. At 14:37 on a Tuesday, LAST_HOUR ends 13:59:59.999 and
        // LAST_DAY ends Monday 23:59:59.999, so each range covers a whole past hour or a whole
        // past day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 999);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MINUTE, 59);

        switch (queryInterval)
        {
            case LAST_HOUR:
                cal.add(Calendar.HOUR_OF_DAY, -1);
                break;
            case LAST_DAY:
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.add(Calendar.DAY_OF_YEAR, -1);
                break;
            default:
                throw new IllegalArgumentException("Unhandled query interval: " + queryInterval);
        }

        return cal;
    }

    protected VirtualMetricSampleInterval getSampleInterval(VirtualMachineMetricQueryInterval queryInterval)
    {
        VirtualMetricSampleInterval sampleInterval = null;
        // LAST_HOUR uses five-minute samples, giving 12 over the hour; LAST_DAY uses one-hour
        // samples, giving 24 over the day.
        switch (queryInterval)
        {
                case LAST_HOUR:
                    sampleInterval = VirtualMetricSampleInterval.FIVE_MINUTES;
                    break;
                case LAST_DAY:
                    sampleInterval = VirtualMetricSampleInterval.ONE_HOUR;
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled query interval: " + queryInterval);
            }

        return sampleInterval;
    }

    @Override
    public Collection<VirtualMetric> getMetrics(VirtualManagementSystem vms, AbstractVirtualObject[] objs,
                                                VirtualMetricType[] types, VirtualMachineMetricQueryInterval queryInterval,
                                                boolean summarize, VirtualManagementSystemDataListener listener)
        throws DataAccessException
    {
        // Expands the named interval into start, end and sample interval, then passes them to the
        // Calendar-based getMetrics overload.
        return getMetrics(vms, objs, types, getStart(queryInterval), getEnd(queryInterval),
                getSampleInterval(queryInterval), summarize, listener);
    }

    @Override
    public Collection<VirtualMetric> getMetrics(VirtualManagementSystem vms, AbstractVirtualObject[] objs,
                                                VirtualMetricType[] types, Date start, Date end,
                                                VirtualMetricSampleInterval sampleInterval, boolean summarize,
                                                VirtualManagementSystemDataListener listener)
        throws DataAccessException
    {
        // A null start or end stays null instead of being converted, leaving the Calendar overload
        // to handle an open bound.
        return getMetrics(vms, objs, types, (start != null) ? dateToCalendar(start) : null,
                (end != null) ? dateToCalendar(end) : null, sampleInterval, summarize, listener);
    }

    protected boolean containsVmAttributeMetrics(VirtualMetricType[] types)
    {
        // Stops at the first VM-attribute type; an empty array gives false and a null array throws
        // NullPointerException.
        for (VirtualMetricType type : types)
        {
            if (type.isVmAttribute())
            {
                return true;
            }
        }

        return false;
    }

    protected boolean wasVmOnDuringInterval(Calendar currentInterval, boolean vmOnNow,
                                            List<VirtualMachinePowerStateChange> vmPowerStateChanges)
    {
        // Starts from the current state and replays each change at or before the given time, so
        // the last such change wins; with no such change the current state is returned. The list
        // must be sorted by change time ascending, for example with
        // VirtualMachinePowerStateChangeComparator, because the loop stops at the first later
        // change. With ON at 10:00 and OFF at 12:00, asking about 11:00 gives on and asking about
        // 13:00 gives off.
        boolean vmOn = vmOnNow;
        for (VirtualMachinePowerStateChange vmPowerStateChange : vmPowerStateChanges)
        {
            if (vmPowerStateChange.getChangeTime().compareTo(currentInterval) > 0)
            {
                break;
            }

            vmOn = vmPowerStateChange.getPowerState().equals(VirtualMachinePowerState.ON);
        }

        return vmOn;
    }

    protected void incrementCalendarByInterval(Calendar cal, VirtualMetricSampleInterval sampleInterval)
    {
        // Mutates the given calendar in place; Calendar.add carries into larger fields, so 23:00
        // plus ONE_HOUR becomes 00:00 of the next day.
        switch (sampleInterval)
        {
            case ONE_MINUTE:
                cal.add(Calendar.MINUTE, 1);
                break;
            case FIVE_MINUTES:
                cal.add(Calendar.MINUTE, 5);
                break;
            case ONE_DAY:
                cal.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case ONE_HOUR:
                cal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case SIX_HOURS:
                cal.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case TWENTY_SECONDS:
                cal.add(Calendar.SECOND, 20);
                break;
            default:
                throw new IllegalArgumentException("Invalid sample interval: " + sampleInterval);
        }
    }

    protected Calendar roundToSampleInterval(Calendar refCal, VirtualMetricSampleInterval sampleInterval)
    {
        // Works on a copy in the default time zone, leaving refCal unchanged, and floors the time
        // to the start of its sample bucket.
        Calendar cal = Calendar.getInstance();
        cal.setTime(refCal.getTime());
        cal.set(Calendar.MILLISECOND, 0);

        switch (sampleInterval)
        {
            case FIVE_MINUTES:
                cal.set(Calendar.SECOND, 0);
                // Floors the minute to a multiple of five: minute 37 becomes 35 and minute 3
                // becomes 0, so 14:37:42.123 rounds to 14:35:00.000.
                int minute = cal.get(Calendar.MINUTE);
                int roundedMinute = 0;
                if (minute < 0 || minute > 4)
                {
                    if (minute >= 5 && minute < 10)
                    {
                        roundedMinute = 5;
                    }
                    else if (minute >= 10 && minute < 15)
                    {
                        roundedMinute = 10;
                    }
                    else if (minute >= 15 && minute < 20)
                    {
                        roundedMinute = 15;
                    }
                    else if (minute >= 20 && minute < 25)
                    {
                        roundedMinute = 20;
                    }
                    else if (minute >= 25 && minute < 30)
                    {
                        roundedMinute = 25;
                    }
                    else if (minute >= 30 && minute < 35)
                    {
                        roundedMinute = 30;
                    }
                    else if (minute >= 35 && minute < 40)
                    {
                        roundedMinute = 35;
                    }
                    else if (minute >= 40 && minute < 45)
                    {
                        roundedMinute = 40;
                    }
                    else if (minute >= 45 && minute < 50)
                    {
                        roundedMinute = 45;
                    }
                    else if (minute >= 50 && minute < 55)
                    {
                        roundedMinute = 50;
                    }
                    else if (minute >= 54 && minute <=59)
                    {
                        roundedMinute = 55;
                    }
                }

                cal.set(Calendar.MINUTE, roundedMinute);
                break;
            case ONE_DAY:
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                break;
            case ONE_HOUR:
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                break;
            case SIX_HOURS:
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                // Floors the hour to 0, 6, 12 or 18: 14:37 becomes 12:00:00.000 and 05:10 becomes
                // 00:00:00.000.
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int roundedHour = 0;
                if (hour < 0 || hour >= 6)
                {
                    if (hour >= 6 && hour < 12)
                    {
                        roundedHour = 6;
                    }
                    else if (hour >= 12 && hour < 18)
                    {
                        roundedHour = 12;
                    }
                    else if (hour >= 18 && hour <= 23)
                    {
                        roundedHour = 18;
                    }
                }

                cal.set(Calendar.HOUR_OF_DAY, roundedHour);
                break;
            case TWENTY_SECONDS:
                // Seconds floor to 0, 20 or 40 while the minute and hour are kept: 14:37:42.123
                // becomes 14:37:40.000.
                int second = cal.get(Calendar.SECOND);
                int roundedSecond = 0;
                if (second < 0 || second >= 20)
                {
                    if (second >= 20 && second < 40)
                    {
                        roundedSecond = 20;
                    }
                    else if (second >= 40 && second <= 59)
                    {
                        roundedSecond = 40;
                    }
                }

                cal.set(Calendar.SECOND, roundedSecond);
                break;
            default:
                // Any sample interval without a case here, such as ONE_MINUTE, throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Unhandled sample interval: " + sampleInterval);
        }

        return cal;
    }
}
