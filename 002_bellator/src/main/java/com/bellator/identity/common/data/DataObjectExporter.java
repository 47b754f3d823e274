package com.bellator.identity.common.data;

/**
 * A callback for exporting data objects to a serialized, 
 * standalone form.
 */
public interface DataObjectExporter {
	/**
	 * Exports the data object, potentially as a new copy.
	 * 
	 * @param object  The object to export.
	 * @param keepIds  True to keep the object IDs intact, or false to remove them.
	 */
	public <T> T exportObject(T object, boolean keepIds, int level) throws Exception;
}
