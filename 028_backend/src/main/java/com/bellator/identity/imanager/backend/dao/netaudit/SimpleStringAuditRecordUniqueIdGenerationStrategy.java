/*
 * Builds a readable id for an audit record by joining the time in milliseconds, gateway id, source
 * and destination host addresses and ports, realm and result with '|'. It uses the same fields in
 * the same order as the digest strategy, but as plain text.
 */
package com.bellator.identity.imanager.backend.dao.netaudit;

import com.bellator.common.util.IdentityUtil;
import com.bellator.identity.common.data.AuditRecord;
import com.bellator.identity.common.data.Gateway;

public class SimpleStringAuditRecordUniqueIdGenerationStrategy
    implements AuditRecordUniqueIdGenerationStrategy<String> {

    private static final char COMPONENT_SEPARATOR = '|';

    @Override
    public String generateUniqueId(Gateway gateway, AuditRecord record) {
        StringBuffer strbf = new StringBuffer();

        strbf.append(Long.toString(record.getTime().getTime()));
        strbf.append(COMPONENT_SEPARATOR);
        strbf.append(Integer.toString(gateway.getId()));
        strbf.append(COMPONENT_SEPARATOR);
        strbf.append(record.getSourceAddress().getHostAddress());
        strbf.append(COMPONENT_SEPARATOR);
        strbf.append(Integer.toString(record.getSourcePort()));
        strbf.append(COMPONENT_SEPARATOR);
        strbf.append(record.getDestinationAddress().getHostAddress());
        strbf.append(COMPONENT_SEPARATOR);
        strbf.append(Integer.toString(record.getDestinationPort()));
        strbf.append(COMPONENT_SEPARATOR);

        if (IdentityUtil.isConnectionEnabled(record.getResult())) {
            strbf.append(record.getRealm());
        }

        strbf.append(COMPONENT_SEPARATOR);
        strbf.append(Integer.toString(record.getResult()));

        return strbf.toString();
    }
}
