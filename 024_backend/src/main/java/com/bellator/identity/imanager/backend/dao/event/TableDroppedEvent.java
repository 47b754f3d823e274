package com.bellator.identity.imanager.backend.dao.event;

/**
 * Published after a table has been dropped, so holders of per-table state (such as the partition
 * cache) can forget that table. The payload is the table name as it was given to the drop.
 */
public class TableDroppedEvent extends AbstractDaoEvent<String> {

	/**
	 * Constructor.
	 * 
	 * @param source source
	 * @param tableName name of the dropped table
	 */
	public TableDroppedEvent(Object source, String tableName) {
		super(source, tableName);
	}

	/**
	 * Get the name of the dropped table.
	 * 
	 * @return Returns the table name.
	 */
	public String getTableName() {
		return getDaoObject();
	}
}
