package com.bellator.identity.common.data;

/**
 * An Object implementing this interface indicates it is auditable for client CID properties.
 * 
 */
public interface CidAuditable {
    /**
     * Returns a client CID audit message describing the suspicious CID properties.
     * 
     * @return Client CID audit message.
     */
    String getCidPropertiesAuditMessage();
}
