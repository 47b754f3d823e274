/*
 * Orders Groups by name through NullComparator's getComparableObject hook; a non-Group argument
 * throws IllegalArgumentException.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

public final class GroupComparator
    extends NullComparator
{

    protected Comparable getComparableObject( Object theObject )
    {
        if ( ! ( theObject instanceof Group) )
        {
            throw new IllegalArgumentException( theObject + " is not a Group" );
        }

        return ((Group) theObject).getName();
    }
}
