/*
 * Adds the users who created, last modified and deleted an auditable, soft-deletable object.
 */
package com.bellator.identity.common.data;

public interface UserAuditableDataObject extends AuditableDataObject, SoftDeletableDataObject
{
	public User getCreatedBy();
	public User getLastModifiedBy();
	public User getDeletedBy();
}
