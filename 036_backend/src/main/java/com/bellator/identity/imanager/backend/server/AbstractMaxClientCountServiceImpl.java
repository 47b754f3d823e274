/*
 * Limits how many distinct threads may be inside the service at once, acting as hooks before and
 * after each intercepted method call. beforeCall raises a per-thread call depth kept in a
 * concurrent map keyed by thread. The map's size is the number of active clients, so nested calls
 * on one thread share a single slot. afterCall lowers that depth; when it reaches zero, the thread
 * is removed and one waiter is signalled. A fair lock guards both steps, and its condition lets
 * callers wait when blockWhenFull is set, with the ceiling optionally scaled down by CPU count
 * over system load.
 */
package com.bellator.identity.imanager.backend.server;

import com.google.common.collect.Maps;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.imanager.backend.service.Service;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractMaxClientCountServiceImpl implements InitializingBean, Service {

    private int maxClientCount;

    /**
     * Fair, so threads waiting for the lock get it in arrival order; it makes the size check and
     * the map update one step, so two threads cannot both take the last slot.
     */
    private final Lock clientCountLock = new ReentrantLock(true);

    /**
     * Signalled by decrementClientCount each time a thread's depth drops to zero.
     */
    private final Condition clientSlotAvailable = clientCountLock.newCondition();

    /**
     * Maps each thread to its current call depth. An entry is added only when the depth reaches 1
     * and removed when it returns to 0, so the size counts threads, not calls.
     */
    private final Map<Thread, AtomicInteger> activeClientThreadMap = Maps.newConcurrentMap();

    private boolean blockWhenFull = false;
    private boolean limitNumClients = false;
    private boolean adjustForSystemLoad = true;
    private Long lockWaitTimeMs;

    /**
     * Set only in afterPropertiesSet when adjustForSystemLoad is true at that moment; read by
     * getMaxClientCpuLoadMultiplier.
     */
    private OperatingSystemMXBean osMxBean;

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    protected AbstractMaxClientCountServiceImpl() {
    }

    protected Logger getLog() {
        return log;
    }

    /**
     * Returns 0 for a thread with no entry, which covers every thread when limiting is off because
     * nothing is recorded then.
     */
    protected int getThreadCallDepth() {

        final AtomicInteger callDepth = activeClientThreadMap.get(Thread.currentThread());
        return callDepth != null ? callDepth.get() : 0;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (isAdjustForSystemLoad()) {
            osMxBean = ManagementFactory.getOperatingSystemMXBean();
        }
    }

    public boolean isAdjustForSystemLoad() {
        return adjustForSystemLoad;
    }

    public void setAdjustForSystemLoad(boolean adjustForSystemLoad) {
        this.adjustForSystemLoad = adjustForSystemLoad;
    }

    public Long getLockWaitTimeMs() {
        return lockWaitTimeMs;
    }

    /**
     * Maximum time to wait for a client slot when blocking; null waits without limit.
     * @param lockWaitTimeMs wait time in milliseconds
     */
    public void setLockWaitTimeMs(Long lockWaitTimeMs) {
        this.lockWaitTimeMs = lockWaitTimeMs;
    }

    public boolean isLimitNumClients() {
        return limitNumClients;
    }

    public void setLimitNumClients(boolean limitNumClients) {
        this.limitNumClients = limitNumClients;
    }

    public boolean isBlockWhenFull() {
        return blockWhenFull;
    }

    public void setBlockWhenFull(boolean blockWhenFull) {
        this.blockWhenFull = blockWhenFull;
    }

    protected void incrementClientCount()
        throws ServiceException {

        incrementClientCount(false);
    }

    /**
     * force admits a new caller past the adjusted limit, while a nested call from a thread that
     * already holds a slot is admitted whatever the count.
     */
    protected void incrementClientCount(final boolean force)
        throws ServiceException {

        // With limiting off nothing is recorded, and decrementClientCount returns early too, so
        // the two stay in step.
        if (!isLimitNumClients()) {
            return;
        }

        boolean obtainedSlot = false;

        if (getLog().isTraceEnabled()) {
            getLog().trace("Incrementing client count.");
        }

        clientCountLock.lock();

        try {

            final int curClientCount = activeClientThreadMap.size();

            AtomicInteger callCount = activeClientThreadMap.get(Thread.currentThread());

            if (callCount == null) {
                // A fresh counter is put in the map only after it reaches 1 below, so a refused
                // caller leaves no entry behind.
                callCount = new AtomicInteger(0);
            }

            if (getLog().isTraceEnabled()) {
                getLog().trace("Current call count for thread {}", callCount.get());
            }

            // a new (not nested) call while all slots are taken
            if (callCount.get() <= 0 && curClientCount >= getAdjustedMaxClientCount()) {

                if (force) {
                    getLog().info("Maximum client-count reached but force specified.. allowing");
                    obtainedSlot = true;
                } else if (isBlockWhenFull()) {
                    getLog().warn("Maximum number of concurrent clients reached.  Waiting");
                    final long waitStart = getLog().isDebugEnabled() ? System.currentTimeMillis() : 0;
                    if (lockWaitTimeMs != null) {
                        if (!clientSlotAvailable.await(lockWaitTimeMs, TimeUnit.MILLISECONDS)) {
                            getLog().warn("Exceeded wait time of " + lockWaitTimeMs + " ms without obtaining client slot.  Failing");
                        }
                        obtainedSlot = true;
                    } else {
                        // await releases the lock while waiting and holds it again when it
                        // returns, so the map update below still runs under the lock.
                        clientSlotAvailable.await();
                        obtainedSlot = true;
                    }

                    // waitStart is only a real timestamp when debug is on, which is the only case
                    // that reads it.
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Client waited " + (System.currentTimeMillis() - waitStart) + " to access service");
                    }
                }
            } else {
                obtainedSlot = true;
            }

            if (obtainedSlot) {

                final int newCallCount = callCount.incrementAndGet();

                // Only the outermost call registers the thread; later increments change the same
                // counter object already in the map.
                if (callCount.get() == 1) {
                    activeClientThreadMap.put(Thread.currentThread(), callCount);
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Client count now " + activeClientThreadMap.size());
                    }
                } else if (getLog().isTraceEnabled()) {
                    getLog().trace("Count already incremented for thread, call count {}", newCallCount);
                }
            }
        } catch (final InterruptedException e) {
            throw new ServiceException(1004, e);
        } finally {
            clientCountLock.unlock();

            // Runs after unlock, so a call refused while blocking is off throws with the lock
            // already released.
            if (!obtainedSlot) {
                getLog().warn("Could not obtain service slot as service is busy");
                throw new ServiceException(1011);
            }
        }
    }

    /**
     * Must follow an increment on the same thread; a nested return only lowers the depth and keeps
     * the slot.
     */
    protected void decrementClientCount() {

        if (!isLimitNumClients()) {
            return;
        }

        clientCountLock.lock();

        try {

            if (getLog().isTraceEnabled()) {
                getLog().trace("Decrementing client count.");
            }

            final AtomicInteger callCount = activeClientThreadMap.get(Thread.currentThread());

            if (callCount != null) {
                final int remainingCount = callCount.decrementAndGet();

                if (getLog().isTraceEnabled()) {
                    getLog().trace("Thread call count now {}", remainingCount);
                }
                // The slot is freed only when the outermost call on this thread returns.
                if (remainingCount == 0) {
                    activeClientThreadMap.remove(Thread.currentThread());

                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Client count now " + activeClientThreadMap.size());
                    }

                    // One slot was freed, so one waiting thread is woken, not all of them.
                    clientSlotAvailable.signal();
                }
            } else {
                // A thread without an entry is only logged; counts stay unchanged.
                getLog().warn("Active call count not found for thread");
            }
        } finally {
            clientCountLock.unlock();
        }
    }

    public int getMaxClientCount() {
        return maxClientCount;
    }

    /**
     * Returns CPU count divided by load average, capped at 1.0. Example: 4 CPUs at load 8.0 gives
     * 0.5; at load 2.0 it gives 2.0, capped to 1.0. A load of zero or below (negative when the
     * platform can't report it) leaves 1.0.
     */
    private float getMaxClientCpuLoadMultiplier() {
        float multiplier = 1.0f;

        final int cpuCount = osMxBean.getAvailableProcessors();
        final double systemLoad = osMxBean.getSystemLoadAverage();

        if (systemLoad > 0) {
            multiplier = (float) (cpuCount / systemLoad);
        }

        if (multiplier > 1) {
            multiplier = 1.0f;
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("CPU count: " + cpuCount + ", system load " + systemLoad + ", multiplier: " + multiplier);
        }

        return multiplier;
    }

    /**
     * Example: a maximum of 10 with multiplier 0.5 gives 5. A maximum of 3 with 0.2 gives 0.6,
     * truncated to 0 and raised to 1, so at least one client can enter.
     */
    private int getAdjustedMaxClientCount() {

        final int adjMaxClientCount = Math.max((int) (getMaxClientCount() *
            ( isAdjustForSystemLoad() ? getMaxClientCpuLoadMultiplier() : 1.0f)), 1);

        if (getLog().isTraceEnabled()) {
            getLog().trace("Normal max client count is " + getMaxClientCount() + ", adjusted count is " + adjMaxClientCount);
        }

        return adjMaxClientCount;
    }

    public void setMaxClientCount(int maxClientCount) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Setting max client count to: " + maxClientCount);
        }

        this.maxClientCount = maxClientCount;
    }

    /**
     * Every intercepted call takes a slot, or a deeper depth, before it runs; afterCall gives back
     * what this took.
     */
    @Override
    public void beforeCall(MethodInvocation invocation) throws Exception {
        incrementClientCount();
    }

    @Override
    public void afterCall(MethodInvocation invocation) throws Exception {
        decrementClientCount();
    }
}
