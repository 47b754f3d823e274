/*
 * Stores and reads each trusted network's per-protocol settings (an allowed flag and a logging
 * flag) in a PostgreSQL table through Spring JDBC. Every read method starts from one query
 * template, fills its %SELECT% and %WHERE% markers with
 * AbstractPostgresqlDataObjectDao.replaceMarker, binds ids and flags by position, and turns each
 * row into an EnforcedProtocol through a shared row mapper. The mapper looks each protocol up
 * through the injected ProtocolDao at layer 3, so setProtocolDao must be called before any query
 * returns rows. save checks for an existing row first and then either updates it and marks the
 * network dirty, or inserts it through a lazily built SqlUpdate.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.postgresql;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.CollectionUtil;
import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.DefaultEnforcedProtocol;
import com.bellator.identity.common.data.EnforcedProtocol;
import com.bellator.identity.common.data.Protocol;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.imanager.backend.dao.data.ProtocolDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkProtocolDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.object.SqlUpdate;

/**
 * Postgresql implementation of the <code>TrustedNetworkProtocolDao</code> interface.
 * 
 */
public class PostgresqlTrustedNetworkProtocolDaoImpl extends JdbcDaoSupport implements
        TrustedNetworkProtocolDao {

    /** Database table name. */
    private static final String TABLE_NAME = "tnt_config.trustednetwork_protocol";

    /** Tokens for columns specific to this object. */
    protected static final String TRUSTED_NETWORK_ID_TOKEN = "trustednetworkid";

    /** The <code>Protocol</code> id token. */
    protected static final String PROTOCOL_ID_TOKEN = "protocolid";

    /** The <code>EnforcedProtocol</code> allowed token. */
    protected static final String ALLOWED_TOKEN = "allowed";

    /** The <code>EnforcedProtocol</code> logging enabled token. */
    protected static final String LOGGING_ON_TOKEN = "loggingon";

    /**
     * Column order used by getAllTokens for the select list, which joins them into
     * "trustednetworkid,protocolid,allowed,loggingon"; the row mapper reads columns by these
     * names, not by position.
     */
    protected static final String[] TRUSTED_NETWORK_PROTOCOL_TOKENS = new String[] {
            TRUSTED_NETWORK_ID_TOKEN, PROTOCOL_ID_TOKEN, ALLOWED_TOKEN, LOGGING_ON_TOKEN };

    /** The protocol layer for which this class handles. */
    protected static final int PROTOCOL_LAYER = 3;

    /**
     * Has no where clause, so it physically removes every row for every network, including rows
     * that carry a delete_time.
     */
    private static final String DELETE_ALL_QUERY = "delete from tnt_config.trustednetwork_protocol";

    /**
     * Removes rows physically, while the read queries only hide rows whose delete_time is set.
     */
    private static final String DELETE_TRUSTED_NETWORK_QUERY = "delete from tnt_config.trustednetwork_protocol where trustednetworkid = ?";

    /**
     * The layer is concatenated as a literal, so only protocols at layer 3 join in, and results
     * are sorted by protocol name. For getByProtocol the finished text reads "select
     * trustednetworkid,protocolid,allowed,loggingon from ... where layer = 3 and protocol.id =
     * protocolid and tnt_config.trustednetwork_protocol.delete_time is null AND protocolid = ?
     * order by protocol.name".
     */
    private static final String TRUSTED_NETWORK_PROTOCOL_DATA_QUERY = "select %SELECT% from tnt_config.trustednetwork_protocol, tnt_config.protocol"
        + " where layer = "
        + PROTOCOL_LAYER
        + " and protocol.id = protocolid and %WHERE% order by protocol.name";

    /**
     * Placeholders are bound in the order allowed, loggingon, trustednetworkid, protocolid, which
     * is the order save builds its argument array in.
     */
    private static final String TRUSTED_NETWORK_PROTOCOL_UPDATE_QUERY = "update tnt_config.trustednetwork_protocol set allowed = ?, loggingon = ?"
            + " where trustednetworkid = ? and protocolid = ?";

    /**
     * The four placeholders match, in order, the INTEGER, INTEGER, BOOLEAN, BOOLEAN parameters
     * declared by TrustedNetworkProtocolInsert.
     */
    private static final String TRUSTED_NETWORK_PROTOCOL_INSERT_QUERY = "insert into tnt_config.trustednetwork_protocol (trustednetworkid, protocolid, allowed, loggingon)"
            + " values (?, ?, ?, ?)";

    /**
     * Sets the network's dirty status and update_time only when its current status is null or
     * anything other than 3; a network already at status 3 is left unchanged. save passes 2 as the
     * new status.
     */
    private static final String TRUSTED_NETWORK_DIRTY_UPDATE_QUERY = "update tnt_config.trustednetwork set update_time = now(), dirtystatusid = ?"
            + " where id = ? and (dirtystatusid is null or dirtystatusid != 3)";

    /**
     * Written to only inside isDebugEnabled checks, so the message strings are built only when
     * debug logging is on.
     */
    private LoggingObject log = LoggingObject.createLog(getClass());

    /**
     * Injected dependency that the row mapper calls once per row to resolve a protocol id into a
     * protocol object.
     */
    private ProtocolDao protocolDao;

    /**
     * A single instance is shared by all read methods; it keeps no per-row state of its own.
     */
    private RowMapper trustedNetworkProtocolRowMapper = new TrustedNetworkProtocolRowMapper();

    /**
     * Stays null until the first save that needs an insert, then is created once and reused.
     */
    private TrustedNetworkProtocolInsert tnProtocolInsert;

    /**
     * {@inheritDoc}
     */
    public void deleteAll() throws DataAccessException {
        getJdbcTemplate().update(DELETE_ALL_QUERY);
    }

    /**
     * {@inheritDoc}
     */
    public void deleteByTrustedNetwork(TrustedNetwork obj) throws DataAccessException {
        // The id is boxed into an Integer and bound to the single placeholder; a null network
        // fails here with a NullPointerException.
        getJdbcTemplate().update(DELETE_TRUSTED_NETWORK_QUERY,
                new Object[] { new Integer(obj.getId()) });
    }

    /**
     * Returns the comma separated list of selected columns.
     */
    protected String getAllTokens() {
        // The tokens are joined with commas and no spaces, so the result can be substituted into
        // the query text unchanged.
        return CollectionUtil.join(Arrays.asList(TRUSTED_NETWORK_PROTOCOL_TOKENS), ",");
    }

    /**
     * {@inheritDoc}
     */
    public List getByProtocol(Protocol protocol) throws DataAccessException {
        if (log.isDebugEnabled()) {
            log.debug("getByProtocol:  protocolId = " + protocol.getId());
        }

        // getDataQuery is overridable, so a subclass can supply another template as long as it
        // keeps both markers.
        String trustedNetworkProtocolQuery = getDataQuery();
        trustedNetworkProtocolQuery = AbstractPostgresqlDataObjectDao.replaceMarker(
                trustedNetworkProtocolQuery, "%SELECT%",
                getAllTokens());
        // Rows with a delete_time set are filtered out, so soft-deleted entries are never
        // returned.
        trustedNetworkProtocolQuery = AbstractPostgresqlDataObjectDao.replaceMarker(
                trustedNetworkProtocolQuery, "%WHERE%",
                "tnt_config.trustednetwork_protocol.delete_time is null" + " AND " + PROTOCOL_ID_TOKEN
                        + " = ?");

        // Each matching row becomes one EnforcedProtocol, in protocol-name order; no match gives
        // an empty list rather than null.
        return (List) getJdbcTemplate().query(trustedNetworkProtocolQuery,
                new Object[] { new Integer(protocol.getId()) },
                new RowMapperResultSetExtractor(getObjectRowMapper()));
    }

    /**
     * {@inheritDoc}
     */
    public List getByTrustedNetwork(TrustedNetwork trustedNetwork) throws DataAccessException {
        if (log.isDebugEnabled()) {
            log.debug("getByTrustedNetwork:  trustedNetworkId = " + trustedNetwork.getId());
        }

        String trustedNetworkProtocolQuery = getDataQuery();
        trustedNetworkProtocolQuery = AbstractPostgresqlDataObjectDao.replaceMarker(
                trustedNetworkProtocolQuery, "%SELECT%",
                getAllTokens());
        trustedNetworkProtocolQuery = AbstractPostgresqlDataObjectDao.replaceMarker(
                trustedNetworkProtocolQuery, "%WHERE%",
                "tnt_config.trustednetwork_protocol.delete_time is null" + " AND "
                        + TRUSTED_NETWORK_ID_TOKEN + " = ?");

        return (List) getJdbcTemplate().query(trustedNetworkProtocolQuery,
                new Object[] { new Integer(trustedNetwork.getId()) },
                new RowMapperResultSetExtractor(getObjectRowMapper()));
    }

    /**
     * {@inheritDoc}
     */
    public List getByTrustedNetworkAndAllowed(TrustedNetwork trustedNetwork, boolean isAllowed)
            throws DataAccessException {
        if (log.isDebugEnabled()) {
            log.debug("getByTrustedNetworkAndAllowed:  trustedNetworkId = "
                    + trustedNetwork.getId() + ", isAllowed = " + isAllowed);
        }

        String trustedNetworkProtocolQuery = getDataQuery();

        // Placeholders are bound by position: the network id first, then the allowed flag,
        // matching the argument array below.
        StringBuffer whereBuffer = new StringBuffer(
                "tnt_config.trustednetwork_protocol.delete_time is null" + " AND ");
        whereBuffer.append(TRUSTED_NETWORK_ID_TOKEN);
        whereBuffer.append(" = ? and ");
        whereBuffer.append(ALLOWED_TOKEN);
        whereBuffer.append(" = ?");

        trustedNetworkProtocolQuery = AbstractPostgresqlDataObjectDao.replaceMarker(
                trustedNetworkProtocolQuery, "%SELECT%",
                getAllTokens());
        trustedNetworkProtocolQuery = AbstractPostgresqlDataObjectDao.replaceMarker(
                trustedNetworkProtocolQuery, "%WHERE%",
                whereBuffer.toString());

        // isAllowed is autoboxed to a Boolean for the allowed placeholder.
        return (List) getJdbcTemplate().query(trustedNetworkProtocolQuery,
                new Object[] { new Integer(trustedNetwork.getId()), isAllowed },
                new RowMapperResultSetExtractor(getObjectRowMapper()));
    }

    /**
     * Returns the enforced protocols of a trusted network filtered by the allowed and logging flags.
     */
    public List getByTrustedNetworkAndAllowedAndLogged(TrustedNetwork trustedNetwork,
            boolean isAllowed, boolean isLogged) throws DataAccessException {
        if (log.isDebugEnabled()) {
            log
                    .debug("getByTrustedNetworkAndAllowedAndLogged:  trustedNetworkId = "
                            + trustedNetwork.getId() + ", isAllowed = " + isAllowed
                            + ", isLogged = " + isLogged);
        }

        String trustedNetworkProtocolQuery = getDataQuery();

        // Three placeholders in the order network id, allowed, loggingon; the argument array below
        // must stay in the same order.
        StringBuffer whereBuffer = new StringBuffer(
                "tnt_config.trustednetwork_protocol.delete_time is null" + " AND ");
        whereBuffer.append(TRUSTED_NETWORK_ID_TOKEN);
        whereBuffer.append(" = ? and ");
        whereBuffer.append(ALLOWED_TOKEN);
        whereBuffer.append(" = ? and ");
        whereBuffer.append(LOGGING_ON_TOKEN);
        whereBuffer.append(" = ?");

        trustedNetworkProtocolQuery = AbstractPostgresqlDataObjectDao.replaceMarker(
                trustedNetworkProtocolQuery, "%SELECT%",
                getAllTokens());
        trustedNetworkProtocolQuery = AbstractPostgresqlDataObjectDao.replaceMarker(
                trustedNetworkProtocolQuery, "%WHERE%",
                whereBuffer.toString());

        return (List) getJdbcTemplate().query(trustedNetworkProtocolQuery,
                new Object[] { new Integer(trustedNetwork.getId()), isAllowed, isLogged },
                new RowMapperResultSetExtractor(getObjectRowMapper()));
    }

    /**
     * Returns the enforced protocol entries for the given trusted network and protocol.
     */
    public List getByTrustedNetworkAndProtocol(TrustedNetwork trustedNetwork, Protocol proto)
            throws DataAccessException {
        if (log.isDebugEnabled()) {
            log.debug("getByTrustedNetworkAndProtocol:  trustedNetworkId = "
                    + trustedNetwork.getId() + ", protocolId = " + proto.getId());
        }

        String trustedNetworkProtocolQuery = getDataQuery();
        trustedNetworkProtocolQuery = AbstractPostgresqlDataObjectDao.replaceMarker(
                trustedNetworkProtocolQuery, "%SELECT%",
                getAllTokens());
        // Narrows the result to one network and one protocol, so a list with more than one element
        // appears only if the table holds duplicate live rows for that pair.
        trustedNetworkProtocolQuery = AbstractPostgresqlDataObjectDao.replaceMarker(
                trustedNetworkProtocolQuery, "%WHERE%",
                "tnt_config.trustednetwork_protocol.delete_time is null" + " AND "
                        + TRUSTED_NETWORK_ID_TOKEN + " = ? AND " + PROTOCOL_ID_TOKEN + " = ?");

        return (List) getJdbcTemplate().query(trustedNetworkProtocolQuery,
                new Object[] { new Integer(trustedNetwork.getId()), new Integer(proto.getId()) },
                new RowMapperResultSetExtractor(getObjectRowMapper()));
    }

    /**
     * Returns the data query with the select and where markers.
     */
    protected String getDataQuery() {
        return TRUSTED_NETWORK_PROTOCOL_DATA_QUERY;
    }

    /**
     * Returns the row mapper for enforced protocols.
     */
    protected RowMapper getObjectRowMapper() {
        return trustedNetworkProtocolRowMapper;
    }

    /**
     * Returns the <code>ProtocolDao</code>.
     * 
     * @return The <code>ProtocolDao</code>.
     */
    public ProtocolDao getProtocolDao() {
        return protocolDao;
    }

    /**
     * Returns the database table name.
     */
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * {@inheritDoc}
     */
    public DataObject save(TrustedNetwork tn, EnforcedProtocol proto) throws DataAccessException {
        // An EnforcedProtocol is passed as the Protocol, so its id is matched against protocolid.
        // Rows with delete_time set are not found here, so a soft-deleted pair goes down the
        // insert path.
        List temp = getByTrustedNetworkAndProtocol(tn, proto);

        // Any live match, whatever the count, takes the update path, and the update's where clause
        // changes every row for that pair.
        if (temp.size() > 0) {
            // Overwrites only the two flags; the network and protocol ids are used as the key.
            getJdbcTemplate().update(
                    TRUSTED_NETWORK_PROTOCOL_UPDATE_QUERY,
                    new Object[] { new Boolean(proto.isAllowed()),
                            new Boolean(proto.isLoggingOn()), new Integer(tn.getId()),
                            new Integer(proto.getId()) });

            // mark the trusted network as modified
            getJdbcTemplate().update(
                    TRUSTED_NETWORK_DIRTY_UPDATE_QUERY,
                    new Object[] { new Integer(2),
                            new Integer(tn.getId()) });
        } else {
            // Synchronizing on this makes concurrent first saves build one shared insert object;
            // the insert call itself runs outside the lock.
            synchronized (this) {
                if (tnProtocolInsert == null) {
                    tnProtocolInsert = new TrustedNetworkProtocolInsert(getDataSource());
                }
            }

            // This path writes only the new row; the network's dirty status and update_time are
            // changed only on the update path above.
            tnProtocolInsert.insert(tn, proto);
        }

        // Returns null on both paths, so callers get nothing back from the save.
        return null;
    }

    /**
     * Sets the <code>ProtocolDao</code>.
     * 
     * @param protocolDao
     *        The <code>ProtocolDao</code>.
     */
    public void setProtocolDao(ProtocolDao protocolDao) {
        this.protocolDao = protocolDao;
    }

    /**
     * Insert <code>SqlUpdate</code> for the
     * <code>TrustedNetworkProtocol</code> table.
     */
    private class TrustedNetworkProtocolInsert extends SqlUpdate {

        /**
         * Constructs the <code>TrustedNetworkProtocolInsert</code>.
         * 
         * @param ds
         *        The <code>DataSource</code> to use for the insert.
         */
        protected TrustedNetworkProtocolInsert(DataSource ds) {
            // Binds the insert statement to the given data source; the parameters declared next
            // must follow its placeholder order.
            super(ds, TRUSTED_NETWORK_PROTOCOL_INSERT_QUERY);

            // Two INTEGER ids, then two BOOLEAN flags, in the same order as the insert's column
            // list.
            declareParameter(new SqlParameter(Types.INTEGER));
            declareParameter(new SqlParameter(Types.INTEGER));
            declareParameter(new SqlParameter(Types.BOOLEAN));
            declareParameter(new SqlParameter(Types.BOOLEAN));

            // Compiling fixes the declared parameters; update cannot run before this, and no
            // further parameters can be declared afterwards.
            compile();
        }

        /**
         * Inserts the mapped data for this object.
         * 
         * @param tn
         *        The <code>TrustedNetwork</code> to insert.
         * @param proto
         *        The <code>EnforcedProtocol</code> to map.
         */
        protected void insert(TrustedNetwork tn, EnforcedProtocol proto) {
            // Ids and flags are autoboxed in the declared order: network id, protocol id, allowed,
            // loggingon.
            Object[] params = new Object[] { tn.getId(), proto.getId(), proto.isAllowed(),
                    proto.isLoggingOn() };
            // Runs the prepared insert with the four values; a failure such as a duplicate key
            // surfaces as a Spring DataAccessException.
            super.update(params);
        }

    }

    /**
     * Maps a <code>ResultSet</code> row to an
     * <code>EnforcedProtocol</code> object.
     */
    protected class TrustedNetworkProtocolRowMapper implements RowMapper {

        /**
         * {@inheritDoc}
         */
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            EnforcedProtocol trustedNetworkProtocol;

            // The protocol is fetched through ProtocolDao at layer 3 and wrapped, so each row
            // costs one extra lookup through that DAO.
            trustedNetworkProtocol = new DefaultEnforcedProtocol(protocolDao.getByIdAndLayer(rs
                    .getInt(PROTOCOL_ID_TOKEN), PROTOCOL_LAYER));

            // Under JDBC, a SQL NULL in either flag column is read as false.
            try {
                trustedNetworkProtocol.setLoggingOn(rs.getBoolean(LOGGING_ON_TOKEN));
                trustedNetworkProtocol.setAllowed(rs.getBoolean(ALLOWED_TOKEN));
            } catch (Exception e) {
                // Any exception from the setters is rethrown as Spring's
                // DataRetrievalFailureException, with the original kept as its cause.
                throw new DataRetrievalFailureException("Error mapping data to Protocol object", e);
            }

            return trustedNetworkProtocol;
        }

    }

}
