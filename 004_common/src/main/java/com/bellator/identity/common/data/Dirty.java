/*
 * Serializable dirty status held as an int code: added 1, modified 2, deleted 3.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;

public interface Dirty extends Serializable {

	int DIRTY_ADDED = 1;
	int DIRTY_MODIFIED = 2;
	int DIRTY_DELETED = 3;

	public void setDirtyStatusId(int dirtyStatusId);

	public int getDirtyStatusId();
}
