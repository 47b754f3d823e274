package com.bellator.identity.common.data;

import org.apache.commons.collections.Transformer;

/**
 * Transformer that resets the identity and creation and update times on a {@link AuditableDataObject} object.
 *
 */
public class AuditableDataObjectResetTransformer
        extends DataObjectResetTransformer {

    /**
     * A single shared instance. It holds no state of its own here, so one object can serve every
     * caller.
     */
    private static final Transformer THE_INSTANCE = new AuditableDataObjectResetTransformer();

    /**
     * The constructor is protected so subclasses can extend this class; other callers go through
     * getInstance.
     */
    protected AuditableDataObjectResetTransformer() {
    }

    @Override
    public Object transform(Object object) {
        // The superclass reset runs first and its result is used from here on. The cast throws
        // ClassCastException for anything that is not an AuditableDataObject.
        object = super.transform(object);
        ((AuditableDataObject) object).setCreationTime(null);
        ((AuditableDataObject) object).setUpdateTime(null);
        return object;
    }

    public static Transformer getInstance() {
        return THE_INSTANCE;
    }
}
