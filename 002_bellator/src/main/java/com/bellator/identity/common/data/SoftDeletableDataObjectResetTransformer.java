/*
 * Singleton commons-collections Transformer that first applies its parent's auditable reset, then
 * clears the delete time on the result and returns that result.
 */
package com.bellator.identity.common.data;

import org.apache.commons.collections.Transformer;

public class SoftDeletableDataObjectResetTransformer
        extends AuditableDataObjectResetTransformer {

    private static final Transformer THE_INSTANCE =
                                      new SoftDeletableDataObjectResetTransformer();

    protected SoftDeletableDataObjectResetTransformer() {
    }

    /*
     * @see org.apache.commons.collections.Transformer#transform(java.lang.Object)
     */
    @Override
    public Object transform(Object obj) {

        // The parent step runs first. Its result is then cast to SoftDeletableDataObject, so input
        // of any other type fails with ClassCastException.
        obj = super.transform( obj );

        ((SoftDeletableDataObject)obj).setDeleteTime(null);
        
        return obj;
    }

    public static Transformer getInstance() {
        return THE_INSTANCE;
    }
}
