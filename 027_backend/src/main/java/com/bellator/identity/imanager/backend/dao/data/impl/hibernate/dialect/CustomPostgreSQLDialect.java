package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.dialect;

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
}
