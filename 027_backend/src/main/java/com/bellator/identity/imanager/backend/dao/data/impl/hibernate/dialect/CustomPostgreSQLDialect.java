package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.dialect;

import org.hibernate.LockOptions;
import org.hibernate.dialect.PostgreSQLDialect;

public class CustomPostgreSQLDialect extends PostgreSQLDialect
{
    public CustomPostgreSQLDialect()
    {
        super();
        
        // BLOB properties get a bytea column instead of the dialect's default type.
        registerColumnType(java.sql.Types.BLOB, "bytea");
    }

    @Override
    public String getCreateTemporaryTablePostfix()
    {
        return "";
    }

    /**
     * Locks the named tables only ("for update of this_"): PostgreSQL refuses a plain FOR UPDATE
     * over the nullable side of the outer joins that eager associations add to a locking query.
     */
    @Override
    public String getForUpdateString(String aliases, LockOptions lockOptions)
    {
        return aliases == null || aliases.length() == 0 ? super.getForUpdateString(aliases, lockOptions)
                : getForUpdateString(aliases);
    }
}
