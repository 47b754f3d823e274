/*
 * Periodically resizes the Atomikos connection pool so that its maximum fits within the database's
 * own connection limit. init schedules run on the injected executor, starting at once and
 * repeating every checkTimeMs milliseconds; destroy cancels that schedule. Each run reads
 * PostgreSQL's max_connections, counts the gateways with CID collection enabled, and asks the
 * system configuration whether this node is the manager. It then sets a new pool maximum only when
 * the computed value differs from the current one.
 */
package com.bellator.identity.imanager.backend.util;

import com.atomikos.jdbc.AbstractDataSourceBean;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <p>
 * Class that runs at a fixed interval and adjusts the database connection pool max size based off of the number of
 * gateways that have CID collection turned on as well as if this Identity Manager is the hub node.
 * </p>
 */
public class AdaptiveDatabasePoolSizeAdjuster implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(AdaptiveDatabasePoolSizeAdjuster.class);
    private AbstractDataSourceBean dataSource;
    private GatewayDao<Gateway> gatewayDao;
    private int reserveCount;
    private SystemConfigurationDao systemConfigurationDao;
    private ScheduledExecutorService scheduledExecutorService;
    private long checkTimeMs;
    private ScheduledFuture<?> schedule;

    /**
     * The executor and a positive checkTimeMs must be set first, because the executor rejects a
     * period of zero or less.
     */
    public void init() {
        schedule = getScheduledExecutorService()
                .scheduleAtFixedRate(this, 0, getCheckTimeMs(), TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels with interruption, and does nothing if init was never called, since the schedule
     * stays null until then.
     */
    public void destroy() {
        if ( schedule != null ) {
            schedule.cancel(true);
        }
    }

    /**
     * If this method throws, for example because a query fails, the executor suppresses all later
     * runs of this task.
     */
    @Override
    public void run() {
        if ( getLog().isTraceEnabled() ) getLog().trace("Adjusting database pool");

        final JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSource());
        boolean isHub = getSystemConfigurationDao().isManager();
        int dbMaxConnections = jdbcTemplate.queryForInt("show max_connections");
        int poolMaxSize = getDataSource().getMaxPoolSize();
        // An AtomicInteger is used because the lambda below can only capture effectively final
        // locals.
        AtomicInteger cidCollectorCount = new AtomicInteger();
        int newPoolMaxSize = 0;

        getGatewayDao().getAll().stream().forEach(g -> {
            if ( g.isCollectCidData() ) cidCollectorCount.incrementAndGet();
        });

        if (getLog().isTraceEnabled())
            getLog().trace("Current DB max pool size is {}, max DB connections allowed {}, reserve count {}, " +
                    "non-hub CID collectors {}, is hub {}",
                    poolMaxSize,
                    dbMaxConnections,
                    getReserveCount(),
                    cidCollectorCount,
                    isHub);

        // Example with max_connections 100 and reserve 5: three collectors give 100 / 4 = 25 by
        // integer division, so a hub gets 25 * 2 - 5 = 45 and any other node 25 - 5 = 20. With
        // zero or one collector, the pool may use 100 - 5 = 95.
        if ( cidCollectorCount.get() > 1 ) {
            float dbPerCollectors = dbMaxConnections / (cidCollectorCount.get() + 1);
            newPoolMaxSize = ( (int) Math.floor(isHub ? dbPerCollectors*2 : dbPerCollectors) - getReserveCount());
        }
        else {
            newPoolMaxSize = dbMaxConnections - getReserveCount();
        }

        // Equal values skip the setter, so the pool is reconfigured only when the target actually
        // changes.
        if ( newPoolMaxSize != poolMaxSize) {
            if ( getLog().isDebugEnabled() )
                getLog().debug("Adjusting pool max size from {} to {}", poolMaxSize, newPoolMaxSize);
            getDataSource().setMaxPoolSize(newPoolMaxSize);
        }
    }

    public long getCheckTimeMs() {
        return checkTimeMs;
    }

    public void setCheckTimeMs(long checkTimeMs) {
        this.checkTimeMs = checkTimeMs;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
    }

    public SystemConfigurationDao getSystemConfigurationDao() {
        return systemConfigurationDao;
    }

    public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
        this.systemConfigurationDao = systemConfigurationDao;
    }

    protected Logger getLog() {
        return LOG;
    }

    public int getReserveCount() {
        return reserveCount;
    }

    public void setReserveCount(int reserveCount) {
        this.reserveCount = reserveCount;
    }

    public AbstractDataSourceBean getDataSource() {
        return dataSource;
    }

    public void setDataSource(AbstractDataSourceBean dataSource) {
        this.dataSource = dataSource;
    }

    public GatewayDao<Gateway> getGatewayDao() {
        return gatewayDao;
    }

    public void setGatewayDao(GatewayDao<Gateway> gatewayDao) {
        this.gatewayDao = gatewayDao;
    }

}
