package com.bellator.identity.common.data;

import java.util.Date;

/**
 * Objects that implement this interface can be 
 * imported.
 *
 */

public interface Importable {

    /**
     * Records when the object was imported.
     */
    Date getImportTime();
    void setImportTime(Date time);
}
