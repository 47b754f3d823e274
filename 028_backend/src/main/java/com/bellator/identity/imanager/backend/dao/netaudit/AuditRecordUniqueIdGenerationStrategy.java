package com.bellator.identity.imanager.backend.dao.netaudit;

import com.bellator.identity.common.data.AuditRecord;
import com.bellator.identity.common.data.Gateway;

/**
 * Interface implemented by objects implementing ITES database unique
 * id generation strategies for netaudit logs.
 */
public interface AuditRecordUniqueIdGenerationStrategy<T> {
    /**
     * Based on the information in the specified audit record, generate
     * a unique identifier for the audit record such that it is likely
     * that previous versions of the same audit record would generate
     * the same unique identifier. This allows new net audit records
     * to replace the equivalent previous ones in the database.
     *
     * @param gateway the gateway from which the audit record originated
     * @param audit the audit log record to generate the unique id for
     *
     * @return the unique identifier for the audit log record
     */
    T generateUniqueId(Gateway gateway, AuditRecord audit);
}
