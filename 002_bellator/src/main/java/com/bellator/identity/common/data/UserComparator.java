/*
 * Orders User objects by getName, supplying that name as NullComparator's key; any non-User
 * argument reaching here throws IllegalArgumentException.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

/**
 * A comparator on username.
 */
public final class UserComparator extends NullComparator {

   protected Comparable getComparableObject(Object obj) {
      if (obj instanceof User) {
         return ((User) obj).getName();
      } else {
         throw new IllegalArgumentException(obj + " is not a User");
      }
   }

}
