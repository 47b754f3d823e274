/*
 * Defines how the reply to a node's update request is built from the portal, the node record, the
 * parsed UpdateRequest and any new certificate. Spring's DataAccessException reports data-layer
 * failures.
 */
package com.bellator.identity.imanager.backend.server.registration.util;

import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.Portal;

import org.springframework.dao.DataAccessException;

public interface UpdateResponseStrategy {

    String generateUpdateResponse(Portal portal, Node node, UpdateRequest updateRequest,
        String newCertificate) throws DataAccessException;
}
