package com.bellator.identity.common.data;

/**
 * {@link DefaultApplicationInstance} is a host specific network service.
 */
public class DefaultApplicationInstance extends AbstractDataObject 
	implements ApplicationInstance
{
	private ApplicationAttribute attribute;
	private Protocol protocol;
	private long hostId;
	private long applicationId;
	
	/** Default constructor. */
	public DefaultApplicationInstance()
	{
	}
	
	/**
	 * Initializes the application instance using the specified application instance as template.
	 * @param app The application instance used as template.
	 */
	public DefaultApplicationInstance(ApplicationInstance app)
	{
		setValues(app);
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DataObject#setValues(com.bellator.identity.common.data.DataObject, boolean)
	 */
	@Override
	public void setValues(DataObject obj, boolean resetOwnedObjects)
	{
		super.setValues(obj, resetOwnedObjects);
		if(obj instanceof ApplicationInstance)
		{
			// The protocol goes before the attribute so the cloned attribute is validated against
			// the copied protocol. Without a template attribute, the current attribute stays
			// unless setProtocol dropped it.
			setProtocol(new DefaultProtocol(((ApplicationInstance)obj).getProtocol()));
			if(((ApplicationInstance)obj).getAttribute() != null)
			{
				setAttribute((ApplicationAttribute)((ApplicationInstance)obj).getAttribute().clone());
			}
			setHostId(((ApplicationInstance)obj).getHostId());
			setApplicationId(((ApplicationInstance)obj).getApplicationId());
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ApplicationInstance#setProtocol(com.bellator.identity.common.data.Protocol)
	 */
	@Override	
	public void setProtocol(Protocol protocol) 
	{
		this.protocol = protocol;
		// The protocol is stored first so isApplicable judges the new one. An attribute that no
		// longer fits is dropped instead of causing an exception.
		if(this.attribute != null && !this.attribute.isApplicable(this))
		{
			this.setAttribute(null);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ApplicationInstance#getProtocol()
	 */
	@Override	
	public Protocol getProtocol() 
	{
		return protocol;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ApplicationInstance#setAttribute(com.bellator.identity.common.data.ApplicationAttribute)
	 */
	@Override	
	public void setAttribute(ApplicationAttribute attribute) 
	{
		// Verify that the specified attribute is applicable to the current application
		if(attribute != null && !attribute.isApplicable(this))
		{
			// Unlike in DefaultApplication, this check runs even when no protocol is set, so
			// isApplicable can receive this instance with a null protocol.
			throw new IllegalArgumentException("Attribute "+attribute+
				" cannot be assigned to application instance: "+this);
		}
		
		this.attribute = attribute;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ApplicationInstance#getAttribute()
	 */
	@Override	
	public ApplicationAttribute getAttribute()
	{
		return attribute;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ApplicationInstance#getApplicationId()
	 */
	@Override
	public long getApplicationId() {
		return applicationId;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ApplicationInstance#getHostId()
	 */
	@Override
	public long getHostId() {
		return hostId;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ApplicationInstance#setApplicationId(long)
	 */
	@Override
	public void setApplicationId(long applicationId) {
		this.applicationId = applicationId;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ApplicationInstance#setHostId(long)
	 */
	@Override
	public void setHostId(long hostId) {
		this.hostId = hostId;
	}
}
