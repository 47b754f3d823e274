/*
 * Models a network service as a protocol plus one attribute, a port range or an ICMP type/code,
 * with a name, a dirty status id and a default node group with its traffic direction filter. The
 * protocol and the attribute constrain each other: setAttribute rejects an attribute that does not
 * fit the current protocol, and setProtocol drops an attribute that no longer fits. setValues
 * copies another Application and sets the protocol before the attribute, so the attribute is
 * checked against the copied protocol. The protocol id then drives the query string, the report id
 * and the choice of audit message key and values.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ArrayUtil;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link DefaultApplication} is a protocol and attribute (port range or ICMP type/code)
 * combination that identifies a network service (application).
 */
@XmlType(name="ApplicationType")
@XmlRootElement
public class DefaultApplication extends AbstractSoftDeletableDataObject 
		implements Application
{
	private static final String TCP_UDP_AUDIT_MESSAGE_KEY = "DefaultApplication.TcpUdp.Audit.Message";
	private static final String ICMP_AUDIT_MESSAGE_KEY = "DefaultApplication.Icmp.Audit.Message";
	private static final String UNKNOWN_AUDIT_MESSAGE_KEY = "DefaultApplication.UnknownProtocol.Audit.Message";
	/**
	 * Its validity depends on the protocol, so it is changed only through setAttribute or cleared
	 * by setProtocol.
	 */
	private ApplicationAttribute attribute;
	
	private Protocol protocol;
	private String name;
	private int dirtyStatusId;
	/**
	 * Marked XmlTransient, not compared in equals or hashCode, and not copied by setValues.
	 */
	private List<HostedApplication> hostedApplications;
	private NodeGroup defaultNodeGroup;
	private TrafficDirection defaultNodeGroupTrafficDirectionFilter;
	
    /** Default constructor. */
	public DefaultApplication()
	{
	}
	
	/**
	 * Initializes the application properties using the specified 
	 * application as template.
	 * @param app The application used as template.
	 */
	public DefaultApplication(Application app)
	{
		// Copies every field of the template through the setValues override below.
		setValues(app);
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#getDefaultNodeGroupTrafficDirectionFilter()
	 */
	@Override	
	public TrafficDirection getDefaultNodeGroupTrafficDirectionFilter() {
		return defaultNodeGroupTrafficDirectionFilter;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#setDefaultNodeGroupTrafficDirectionFilter(com.bellator.identity.common.data.TrafficDirection)
	 */
	@Override	
	public void setDefaultNodeGroupTrafficDirectionFilter(TrafficDirection defaultNodeGroupTrafficDirectionFilter) {
		this.defaultNodeGroupTrafficDirectionFilter = defaultNodeGroupTrafficDirectionFilter;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#getDefaultNodeGroup()
	 */
	@Override	
	public NodeGroup getDefaultNodeGroup() {
		return defaultNodeGroup;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#setDefaultNodeGroup(com.bellator.identity.common.data.NodeGroup)
	 */
	@Override
	public void setDefaultNodeGroup(NodeGroup defaultNodeGroup) {
		this.defaultNodeGroup = defaultNodeGroup;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj == this)
		{
			return true;
		}
		else if(!(obj instanceof Application))
		{
			return false;
		}
		
		Application app = (Application)obj;
		// Any Application can be equal, not only this class; hostedApplications takes no part in
		// the comparison.
		return(super.equals(obj) &&
			   StringUtil.equals(getName(), app.getName()) &&
			   ObjectUtil.equals(getAttribute(), app.getAttribute()) &&
			   ObjectUtil.equals(getProtocol(), app.getProtocol()) &&
			   getDirtyStatusId() == app.getDirtyStatusId() &&
			   ObjectUtil.equals(getDefaultNodeGroup(), app.getDefaultNodeGroup()) &&
			   getDefaultNodeGroupTrafficDirectionFilter() == app.getDefaultNodeGroupTrafficDirectionFilter());
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#getAttribute()
	 */
	@Override	
	@XmlElements({@XmlElement(name="portRange", type=PortRange.class), 
		@XmlElement(name="typeCode", type=IcmpTypeCode.class)})
	public ApplicationAttribute getAttribute()
	{
		return attribute;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#getDirtyStatusId()
	 */
	@Override	
	public int getDirtyStatusId() {
		return dirtyStatusId;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#getName()
	 */
	@Override
	public String getName() 
	{
		return name;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#getProtocol()
	 */
	@Override	
	@XmlAnyElement(lax = true)
	public Protocol getProtocol() 
	{
		return protocol;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#getQueryString()
	 */
	@Override
    public String getQueryString()
    {
		if(this.getProtocol() == null)
		{
			return(null);
		}	
		
        // The protocol id, a colon, then the attribute's own query string; for protocol id 6 with
        // no attribute this gives "6:".
        return(this.getProtocol().getId()+":"+
            ((this.attribute != null)?this.attribute.getQueryString():""));
    }

/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() 
	{
		// XOR of the same fields equals compares, so equal objects give equal hashes; null fields
		// add 0 and dirtyStatusId is mixed in as is.
		return (super.hashCode() ^ 
				(getName() != null ? getName().hashCode() : 0) ^ 
				(getAttribute() != null ? getAttribute().hashCode() : 0) ^ 
				(getProtocol() != null ? getProtocol().hashCode() : 0) ^
				getDirtyStatusId() ^
				(getDefaultNodeGroup() != null ? getDefaultNodeGroup().hashCode() : 0) ^
				(getDefaultNodeGroupTrafficDirectionFilter() != null ? getDefaultNodeGroupTrafficDirectionFilter().hashCode() : 0));
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#setAttribute(com.bellator.identity.common.data.ApplicationAttribute)
	 */
	@Override	
	public void setAttribute(ApplicationAttribute attribute) 
	{
		// The check runs only once a protocol is set; an attribute set before the protocol is
		// accepted here and checked again by setProtocol.
		if(getProtocol() != null && attribute != null && !attribute.isApplicable(this))
		{
			// The rejected attribute is not stored, so the previous attribute stays in place.
			throw new IllegalArgumentException("Attribute "+attribute+" cannot be assigned to application: "+this);
		}
		
		this.attribute = attribute;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#setDirtyStatusId(int)
	 */
	@Override	
	public void setDirtyStatusId(int dirtyStatusId) {
		this.dirtyStatusId = dirtyStatusId;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#setName(java.lang.String)
	 */
	@Override	
	public void setName(String name) 
	{
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#setProtocol(com.bellator.identity.common.data.Protocol)
	 */
	@Override	
	public void setProtocol(Protocol protocol) 
	{
		this.protocol = protocol;
		// An attribute that fits the new protocol is kept; otherwise it is cleared, and
		// setAttribute(null) never throws.
		if(this.attribute != null && !this.attribute.isApplicable(this))
		{
			this.setAttribute(null);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DataObject#setValues(com.bellator.identity.common.data.DataObject, boolean)
	 */
	@Override
	public void setValues(DataObject obj, boolean resetOwnedObjects)
	{
		super.setValues(obj, resetOwnedObjects);
		if(obj instanceof Application)
		{
			// Reads each value through the Application interface, so the source can be any
			// implementation.
			setId(((Application)obj).getId());
			setName(((Application)obj).getName());
			// Must precede setAttribute, because setAttribute tests applicability against the
			// protocol already on this object.
			setProtocol(new DefaultProtocol(((Application)obj).getProtocol()));
			// When the source has no attribute, this object keeps its current one unless
			// setProtocol above cleared it.
			if(((Application)obj).getAttribute() != null)
			{
				// The clone gives this object its own attribute instance rather than sharing the
				// source's.
				setAttribute((ApplicationAttribute)((Application)obj).getAttribute().clone());
			}
			
			setDirtyStatusId(((Application)obj).getDirtyStatusId());
			// Wrapped in a new DefaultNodeGroup when present; null is copied as null.
			setDefaultNodeGroup(((Application)obj).getDefaultNodeGroup() != null ? new DefaultNodeGroup(((Application)obj).getDefaultNodeGroup()) : null);
			setDefaultNodeGroupTrafficDirectionFilter(((Application)obj).getDefaultNodeGroupTrafficDirectionFilter());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.AbstractDataObject#getAuditMessageValues()
	 */
	@Override	
	protected Object[] getAuditMessageValues() {
		// Always starts with the name and the protocol name, then adds two more values for the
		// protocols the branches below handle.
		Object values[] = {
			getName(),
			getProtocol().getName()
		};
		
		// Protocol id 1 expects the attribute to be an IcmpTypeCode and appends its type and code,
		// so the values are name, protocol name, type and code.
		if(getProtocol().getId() == 1)
		{
			values = (Object[])ArrayUtil.append(values, 
				new Object[]
				{
					((IcmpTypeCode)getAttribute()).getType(),
					((IcmpTypeCode)getAttribute()).getCode()
				});
		}
		else if(getProtocol().getId() == 17 || getProtocol().getId() == 6)
		{
			// Ids 17 and 6 expect a PortRange and append min and max, giving four values such as
			// name, protocol name, 80, 80; any other id keeps just two.
			values = (Object[])ArrayUtil.append(values, 
				new Object[]
				{
					((PortRange)getAttribute()).getMin(),
					((PortRange)getAttribute()).getMax()
				});
		}
		
		return(values);
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.AbstractDataObject#getAuditMessageKey()
	 */
	@Override	
	protected String getAuditMessageKey() 
	{
		// The default covers every protocol id not matched below; the branches mirror the ones in
		// getAuditMessageValues, so each key is given the matching number of values.
		String msgKey = UNKNOWN_AUDIT_MESSAGE_KEY;
		if(getProtocol().getId() == 1)
		{
			msgKey = ICMP_AUDIT_MESSAGE_KEY;
		}
		else if(getProtocol().getId() == 17 || getProtocol().getId() == 6)
		{
			msgKey = TCP_UDP_AUDIT_MESSAGE_KEY;
		}
		
		return msgKey;
	}

	/**
	 * Returns the hosted applications of this application.
	 * @return The hosted applications.
	 */
	@XmlTransient
	public List<HostedApplication> getHostedApplications() {
		return hostedApplications;
	}

	/**
	 * Sets the hosted applications of this application.
	 * @param hostedApplications The hosted applications.
	 */
	public void setHostedApplications(List<HostedApplication> hostedApplications) {
		this.hostedApplications = hostedApplications;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#getReportId()
	 */
	@Override
	@XmlTransient
	public String getReportId() {
		// Null unless both a protocol and an attribute are set.
		String reportId = null;
		if(getProtocol() != null && getAttribute() != null)
		{
			reportId = Integer.toString(getProtocol().getId());
			if(getProtocol().getId() == 1)
			{
				// For protocol id 1 with type 8 and code 0 this yields "1_8_0".
				reportId += ("_"+((IcmpTypeCode)getAttribute()).getType()+"_"+((IcmpTypeCode)getAttribute()).getCode());
			}
			else
			{
				// Every other protocol expects a PortRange and uses only its minimum, so protocol
				// id 6 with a range starting at 80 yields "6_80".
				reportId += ("_"+((PortRange)getAttribute()).getMin());
			}
		}

	    return(reportId);
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.Application#setReportId(java.lang.String)
	 */
	@Override
	public void setReportId(String reportId) {
		// Ignored
	}
}
