/*
 * Runs on Hibernate save-or-update and, for user-auditable entities with a known current user,
 * decides whether the entity is being created, soft-deleted or modified. It only writes a trace
 * message for that case and changes no field on the entity. The current user comes from the
 * injected service context holder, which must be set for anything to happen.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import com.bellator.identity.common.data.AbstractUserAuditableDataObject;
import com.bellator.identity.common.data.ServiceContextHolder;
import com.bellator.identity.common.data.User;

import org.hibernate.HibernateException;
import org.hibernate.event.SaveOrUpdateEvent;
import org.hibernate.event.SaveOrUpdateEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Save-or-update listener that traces whether a user-auditable entity is
 *  being created, modified or soft-deleted by the current user.
 */
public class UserAuditableDataObjectListener implements
		SaveOrUpdateEventListener
{
    private ServiceContextHolder serviceContextHolder;
	private Logger log = LoggerFactory.getLogger(UserAuditableDataObjectListener.class);
	
    public ServiceContextHolder getServiceContextHolder() 
    {
		return serviceContextHolder;
	}
	public void setServiceContextHolder(ServiceContextHolder serviceContextHolder) 
	{
		this.serviceContextHolder = serviceContextHolder;
	}
	/**
	 * Returns null when the holder, its service context or the context's user is missing, and
	 * onSaveOrUpdate then does nothing.
	 */
	protected User getCurrentUser()
	{
		return getServiceContextHolder() != null && 
				getServiceContextHolder().getServiceContext() != null ? 
				getServiceContextHolder().getServiceContext().getUser() : null;
	}

	@Override
	public void onSaveOrUpdate(SaveOrUpdateEvent arg0)
			throws HibernateException 
	{
		if(arg0.getEntity() != null && arg0.getEntity() instanceof AbstractUserAuditableDataObject)
		{
			AbstractUserAuditableDataObject entity = (AbstractUserAuditableDataObject)arg0.getEntity();
			User currentUser = getCurrentUser();
			if(currentUser != null)
			{
				if(log.isTraceEnabled())
					log.trace("Setting user create/modified/delete, current user is {}", currentUser.getName());

				
				// The order of checks matters: an entity with id 0 or no creation time counts as
				// new even if a delete time is set. For example, id 5 with creation and delete
				// times but no deletedBy is a soft-delete, and the same entity with deletedBy
				// filled in counts as a modification.
				if(entity.getId() == 0 || entity.getCreationTime() == null)
				{
					// creation
					if(log.isTraceEnabled())
						log.trace("Entity is being created");
				}
				else if(entity.getDeleteTime() != null && entity.getDeletedBy() == null)
				{
					// soft-delete
					if(log.isTraceEnabled())
						log.trace("Entity is being soft-deleted");				}
				else
				{
					// modification
					if(log.isTraceEnabled())
						log.trace("Entity is being modified");
				}
			}
		}
	}
}
