/*
 * Builds a reply that is only the certificate text: the certificate when StringUtil.defined
 * accepts it, otherwise an empty string. The portal, node and request arguments are not used.
 */
package com.bellator.identity.imanager.backend.server.registration.util;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.Portal;

import org.springframework.dao.DataAccessException;

public class V1UpdateResponseStrategy implements UpdateResponseStrategy {

    @Override
    public String generateUpdateResponse(Portal portal, Node node, UpdateRequest updateRequest,
        String updatedCertificate) throws DataAccessException {
        return StringUtil.defined(updatedCertificate) ? updatedCertificate : "";
    }
}
