package com.bellator.identity.common.data;

import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link DefaultApplicationGroup} can be used to group related {@link Application} instances.
 */
public class DefaultApplicationGroup extends AbstractPolicyApplication implements ApplicationGroup 
{
	Collection<Application> memberApps;

    /** Default constructor. */
	public DefaultApplicationGroup()
	{
	}
	
	/**
	 * Initializes the application group using the specified application group as template.
	 * @param appGroup The application group used as template.
	 */
	public DefaultApplicationGroup(ApplicationGroup appGroup)
	{
		this();
		setValues(appGroup);
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ApplicationGroup#getType()
	 */
	@Override	
	public int getType() 
	{
		return 2;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ApplicationGroup#getMembers()
	 */
	@Override	
	public Collection<Application> getMembers() 
	{
		// The list is created lazily so getMembers never returns null, even after
		// setMembers(null).
		if(memberApps == null)
		{
			memberApps = new ArrayList<Application>();
		}
		return memberApps;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ApplicationGroup#setMembers(java.util.Collection)
	 */
	@Override	
	public void setMembers(Collection<Application> members) 
	{
		this.memberApps = members;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.AbstractDataObject#getAuditMessageValues()
	 */
	@Override	
	protected Object[] getAuditMessageValues() {
		// Only the group name goes into the audit message.
		return(
			new Object[]
			{
				getName()
			});
	}

	/**
	 * Copies the values and members of the specified application group.
	 * @param data The application group used as template.
	 */
	public void setValues(ApplicationGroup data)
	{
		super.setValues(data);
		// The template's member collection is stored as is, not copied, so later changes to it
		// show in both groups. A DefaultApplicationGroup template with no members hands over a new
		// empty list.
		setMembers(data.getMembers());
	}
}
