package com.bellator.identity.common.data;

import java.util.Date;

/**
 * An auditable data object that is marked deleted by a delete time rather than removed.
 * A null delete time means the object is not deleted.
 */
public interface SoftDeletableDataObject extends AuditableDataObject {

	Date getDeleteTime();

	void setDeleteTime(Date deleteTime);
}
