/*
 * Orders TrustedNetwork objects by name, handing each name to NullComparator as the comparison
 * key.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

/**
 * A comparator on trusted network using name.
 */
public class TrustedNetworkComparator extends NullComparator {

   /**
    * A null or non-TrustedNetwork argument reaching this method throws IllegalArgumentException.
    */
   protected Comparable getComparableObject(Object obj) {
      if (obj instanceof TrustedNetwork) {
         return ((TrustedNetwork) obj).getName();
      } else {
         throw new IllegalArgumentException(obj + " is not a TrustedNetwork");
      }
   }

}
