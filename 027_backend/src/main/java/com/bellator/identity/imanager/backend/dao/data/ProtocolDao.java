package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Protocol;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * networkLayer is a plain int, so callers pass the raw layer value. getByIdAndLayer matches on
 * both the id and the layer, and returns null otherwise.
 */
public interface ProtocolDao extends DataObjectDao<Protocol> {

    /**
     * Returns all objects by network layer.
     *
     * @param networkLayer network layer value
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Protocol> getByLayer(int networkLayer) throws DataAccessException;

    /**
     * Returns all objects that are set to default true, for adding the built-ins into rules
     *
     * @return list of object
     * @throws DataAccessException error
     */
    public List<Protocol> getDefaultEnabled() throws DataAccessException;

    /**
     * Finds object by id and network layer.
     *
     * @param id           object id
     * @param networkLayer network layer
     * @return object or null
     * @throws DataAccessException error
     */
    Protocol getByIdAndLayer(int id, int networkLayer) throws DataAccessException;

}
