/*
 * Keeps status objects for long-running work in an in-memory Guava cache under random UUIDs, so a
 * caller can store a status, hand out its id, and later look it up, list, search or drop it. Every
 * lookup, store, clear and search goes through the single cache returned by getStatusCache. That
 * cache is built lazily on first access, with write-based expiry taken from
 * completedStatusLifetime, so each entry disappears that many milliseconds after it was put.
 */
package com.bellator.identity.imanager.backend.server;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.AsynchronousStatus;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class AbstractAsynchronousServiceImpl<T extends AsynchronousStatus> extends AbstractConfigurationServiceImpl {
    private Cache<UUID, T> statusCache = null;
    private ScheduledExecutorService scheduledExecutorService;
    private long completedStatusLifetime;
    @Deprecated
    private long completedStatusReaperPeriod;

    /**
     * Parses the id text and delegates to the UUID overload. Null or unparseable text raises
     * ServiceException 1001, while a well-formed id that is unknown or has expired returns null.
     */
    protected T getStatus(String uuidString) throws ServiceException {
        if (uuidString == null) {
            throw new ServiceException(1001);
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("Getting status for id: " + uuidString);
        }

        UUID uuid = null;

        try {
            uuid = UUID.fromString(uuidString);
        }
        catch (IllegalArgumentException e) {
            getLog().error("Invalid import identifier: " + uuidString);
            throw new ServiceException(1001);
        }

        return getStatus(uuid);
    }

    /**
     * Each call draws a fresh random UUID, so storing the same status twice creates two entries.
     * The returned id is the only handle for a later lookup.
     */
    protected UUID storeStatus(T status) {
        UUID uuid = UUID.randomUUID();
        getStatusCache().put(uuid, status);

        if (getLog().isDebugEnabled()) {
            getLog().debug("Creating status " + status + " and associated with uuid " + uuid);
        }

        return uuid;
    }

    protected T getStatus(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        return getStatusCache().getIfPresent(uuid);
    }

    /**
     * Read-only live view of the cache: expired or invalidated entries drop out of it, and writes
     * through it throw UnsupportedOperationException.
     */
    protected Map<UUID, T> getStatusMap() {
        return Collections.unmodifiableMap(getStatusCache().asMap());
    }

    protected void clearAllStatus() {
        getStatusCache().invalidateAll();
    }

    protected void clearStatus(UUID uuid) {
        if (uuid == null) {
            return;
        }

        getStatusCache().invalidate(uuid);
    }

    /**
     * Synchronized so that concurrent first callers build only one cache. The lifetime is read
     * only here, at creation, so setCompletedStatusLifetime must run before the first cache access
     * for its value to take effect.
     */
    private synchronized Cache<UUID, T> getStatusCache() {
        if (statusCache == null) {
            statusCache = CacheBuilder
                    .newBuilder()
                    .expireAfterWrite(getCompletedStatusLifetime(), TimeUnit.MILLISECONDS)
                    .build();
        }

        return statusCache;
    }

    /**
     * Walks the live view in the cache's unspecified iteration order. Returns the first UUID whose
     * status the condition accepts, or null when none matches or the cache is empty.
     */
    protected UUID findMatchingStatus(StatusMatchCondition matchCondition) {
        UUID foundUuid = null;
        Map<UUID, T> statusMap = getStatusMap();

        for (UUID uuid : statusMap.keySet()) {
            if (matchCondition.matches(statusMap.get(uuid))) {
                foundUuid = uuid;
                break;
            }
        }

        return foundUuid;
    }

    public long getCompletedStatusLifetime() {
        return completedStatusLifetime;
    }

    public long getCompletedStatusReaperPeriod() {
        return completedStatusReaperPeriod;
    }

    /**
     * The value is in milliseconds and reaches only a cache that has not been built yet.
     */
    public void setCompletedStatusLifetime(long completedImportStatusLifetime) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Setting completed status lifetime: " + completedImportStatusLifetime);
        }

        this.completedStatusLifetime = completedImportStatusLifetime;
    }

    public void setCompletedStatusReaperPeriod(long completedImportStatusReaperPeriod) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Setting completed status reaper period: " + completedImportStatusReaperPeriod);
        }

        this.completedStatusReaperPeriod = completedImportStatusReaperPeriod;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
    }
}
