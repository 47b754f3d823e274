package com.bellator.identity.common.data;

/**
 * Defines a abstract class that provides the core methods for data objects that allow user tracking for audits.
 */
public abstract class AbstractUserAuditableDataObject extends AbstractAuditableDataObject implements
        UserAuditableDataObject {
    /**
     * Constructor to instantiate an UserAuditableDataObject from a DataObject.
     * 
     * @param dataObject
     *            DataObject from which to instantiate.
     */
    protected AbstractUserAuditableDataObject(final DataObject dataObject) {
        super(dataObject);
        // setValues is dispatched virtually, so for a subclass instance this runs the subclass
        // override before that subclass's own field initializers have run. An override must not
        // depend on its fields yet.
        setValues(dataObject);
    }

    /**
     * Constructor to allow derived objects to instantiate instances of 'this'.
     */
    protected AbstractUserAuditableDataObject() {
        super();
    }

    /** {@inheritDoc} */
    @Override
    public User getCreatedBy() {
        // createdBy, lastModifiedBy and deletedBy have no initializer and stay null until set.
        return createdBy;
    }

    /** Sets the User that created this Object. */
    public void setCreatedBy(final User value) {
        createdBy = value;
    }

    /** {@inheritDoc} */
    @Override
    public User getLastModifiedBy() {
        return lastModifiedBy;
    }

    /** Sets the User that last modified this Object. */
    public void setLastModifiedBy(final User value) {
        lastModifiedBy = value;
    }

    /** {@inheritDoc} */
    @Override
    public User getDeletedBy() {
        return deletedBy;
    }

    /** Sets the User that deleted this Object. */
    public void setDeletedBy(final User value) {
        deletedBy = value;
    }

    /** The User that created this Object. */
    private User createdBy;

    /** The User that last modified this Object. */
    private User lastModifiedBy;

    /** The User that deleted this Object. */
    private User deletedBy;
}
