package com.bellator.identity.imanager.backend.dao.event;

import java.util.EventObject;

/**
 * Dao event for use in spring's event functionally.
 * 
 * 
 */
public abstract class AbstractDaoEvent<T> extends EventObject
{
    private T daoObject;

    /**
     * Constructor.
     * 
     * @param source source
     * @param daoObject dao object
     */
    public AbstractDaoEvent(Object source, T daoObject)
    {
        // EventObject rejects a null source with IllegalArgumentException. The payload is not
        // checked and may be null.
        super(source);
        this.daoObject = daoObject;
    }

    /**
     * Get dao object.
     * 
     * @return Returns the daoObject.
     */
    public T getDaoObject()
    {
        return daoObject;
    }
}
