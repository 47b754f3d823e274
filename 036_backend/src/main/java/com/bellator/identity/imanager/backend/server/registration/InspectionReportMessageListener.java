package com.bellator.identity.imanager.backend.server.registration;

import com.bellator.identity.common.data.Node;

import org.springframework.dao.DataAccessException;

/**
 * Interface for beans to receive inspection-related messages.
 *
 *
 */
public interface InspectionReportMessageListener {

    /**
     * Processes the given message received from the given node.
     *
     * @param node source node
     * @param message message to process
     * @throws DataAccessException if an unexpected issue occurred while processing the message
     */
    public void handleMessage(Node node, AbstractMessage message) throws DataAccessException;
}
