/*
 * Rewrites outgoing SQL so that an ascending or descending sort on a single column puts null
 * values last, then passes the statement on to the delegating parent interceptor.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.interceptors;

import java.util.regex.Pattern;

public class NullsLastInterceptor extends AbstractDelegatingInterceptor
{
    private static final long serialVersionUID = -3156853534261313031L;
    private static final Pattern SORT_ORDER_PATTERN = 
            Pattern.compile("order\\s+by\\s+([\\w.]+)\\s+(asc|desc)", 
                    Pattern.CASE_INSENSITIVE);

    @Override
    public String onPrepareStatement(String sql)
    {
        // quick contains search first, to avoid running the regex
        //  on every statement
        String adjSql = sql;
        if(sql.toLowerCase().indexOf("order by")>0)
        {
            // adjust the sort order statement
            if(getLog().isDebugEnabled())
                getLog().debug("Incoming SQL: "+sql);

            // Only a single column name right after "order by" followed by an explicit asc or desc
            // is rewritten: "order by this_.name asc, this_.id desc" becomes "order by this_.name
            // asc nulls last, this_.id desc", and "order by name" without a direction is left
            // unchanged.
            adjSql = SORT_ORDER_PATTERN
                    .matcher(sql)
                    .replaceAll("order by $1 $2 nulls last");
            
            if(getLog().isDebugEnabled())
                getLog().debug( "adjusted SQL: " + adjSql);
        }
        
        return super.onPrepareStatement(adjSql);
    }
}
