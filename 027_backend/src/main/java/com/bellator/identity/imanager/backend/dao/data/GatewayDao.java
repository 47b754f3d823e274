package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.TrustedNetwork;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * The gateway data access object interface.
 */
public interface GatewayDao<T extends Gateway>
    extends NodeDao<T>
{
    /**
     * {@inheritDoc}
     */
    public List<T> getByTrustedNetwork( TrustedNetwork trustedNetwork )
        throws DataAccessException;

    /**
     * {@inheritDoc}
     *
     * @deprecated This method is no longer needed. Use SQL view instead.
     */
    @Deprecated
    public List<T> getByTrustedNetworkForUpdate( TrustedNetwork trustedNetwork )
        throws DataAccessException;

    /**
     * Get one gateway representing the appliance.
     * <p>
     * Note: This value should be cached by DAO implementations to reduce database access since it rarely ever
     * changes.
     * 
     * @return Gateway instance or null if not configured.
     */
    public Gateway getSystemGateway()
        throws DataAccessException;

    /**
     * Gives the number of gateways in the trusted network without loading them as
     * getByTrustedNetwork does. Use it when only the total is needed, for example for paging or
     * checks.
     */
    public int getCountForTrustedNetwork( TrustedNetwork trustedNetwork )
        throws DataAccessException;

    /**
     * Convert the given node into a gateway and place in the given trusted network. Node cannot be the
     * appliance.
     *
     * @param node Node
     * @param trustedNetwork Trusted network
     * @return Gateway
     */
    public Gateway promoteNode( Node node, TrustedNetwork trustedNetwork )
        throws DataAccessException;
}
