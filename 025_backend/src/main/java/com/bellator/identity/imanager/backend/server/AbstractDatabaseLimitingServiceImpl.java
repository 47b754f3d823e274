package com.bellator.identity.imanager.backend.server;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.util.DatabaseUtil;

import org.springframework.dao.DataAccessException;

/**
 * A client-count limited service that also refuses data when the database disk is too full to
 * take it. Subclasses call {@link #checkDiskSpace(String)} before they store what a client sent.
 */
public abstract class AbstractDatabaseLimitingServiceImpl extends AbstractMaxClientCountServiceImpl {

    /**
     * Same limit as the one the registration service applies to its queue partition.
     */
    private float maxDatabaseDiskUsagePercent = 70.0f;

    private DatabaseUtil databaseUtil;

    private PortalDao portalDao;

    public PortalDao getPortalDao() {
        return portalDao;
    }

    public void setPortalDao(PortalDao portalDao) {
        this.portalDao = portalDao;
    }

    public DatabaseUtil getDatabaseUtil() {
        return databaseUtil;
    }

    public void setDatabaseUtil(DatabaseUtil databaseUtil) {
        this.databaseUtil = databaseUtil;
    }

    public float getMaxDatabaseDiskUsagePercent() {
        return maxDatabaseDiskUsagePercent;
    }

    public void setMaxDatabaseDiskUsagePercent(float maxDatabaseDiskUsagePercent) {
        this.maxDatabaseDiskUsagePercent = maxDatabaseDiskUsagePercent;
    }

    protected Portal getPortal() throws DataAccessException {
        return getPortalDao().getPortal();
    }

    /**
     * @return the message a refused client gets when the database disk is full
     */
    protected abstract String getDiskSpaceMessage();

    /**
     * Refuses with error 2202 when the database disk usage has reached the limit.
     *
     * @param messageOnFailure what the log says when the call is refused
     * @throws ServiceException 2202 when the disk is full, 1002 when its usage cannot be read
     */
    protected void checkDiskSpace(String messageOnFailure) throws ServiceException {
        final float diskUsage;

        try {
            diskUsage = getDatabaseUtil().getDatabaseDiskUsagePercent();
        } catch (DataAccessException e) {
            getLog().error("Could not read the database disk usage", e);
            throw new ServiceException(1002, e);
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Current database disk usage: " + diskUsage);
        }

        if (diskUsage >= getMaxDatabaseDiskUsagePercent()) {
            getLog().warn(messageOnFailure);

            throw new ServiceException(2202, getDiskSpaceMessage());
        }
    }
}
