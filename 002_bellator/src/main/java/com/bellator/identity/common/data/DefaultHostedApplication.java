/*
 * Pairs a policy node with an application hosted on it, adding both to the auditable data object
 * state kept by the superclass. Copying goes through setValues, which first lets the superclass
 * copy its values and then clones the source's node and application. Equality requires the
 * superclass to agree as well as both node and application. The audit message values are the node
 * name followed by the application name.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;

import javax.xml.bind.annotation.XmlAnyElement;

public class DefaultHostedApplication extends AbstractAuditableDataObject implements HostedApplication
{
    private PolicyNode node;

    private Application application;

    /**
     * Creates a new DefaultHostedApplication object.
     */
    public DefaultHostedApplication()
    {
        super();
    }

    /**
     * Creates a new DefaultHostedApplication object.
     *
     * @param app
     *                the hosted application to copy
     */
    public DefaultHostedApplication(HostedApplication app)
    {
        super();

        this.setValues(app);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.HostedApplication#getApplication ()
     */
    @XmlAnyElement(lax = true)
    public Application getApplication()
    {
        return application;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.HostedApplication#setApplication( com.bellator.identity.common.data.Application)
     */
    public void setApplication(Application application)
    {
        this.application = application;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.HostedApplication#getNode()
     */
    public PolicyNode getNode()
    {
        return this.node;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.HostedApplication#setNode( com.bellator.identity.common.data.PolicyNode)
     */
    public void setNode(PolicyNode node)
    {
        this.node = node;
    }

    @Override
    public void setValues(DataObject data, boolean resetOwnedObjects)
    {
		super.setValues(data, resetOwnedObjects);

        if(data instanceof HostedApplication)
        {
            try
            {
            	// Each of node and application is cloned when present and set to null when the
            	// source has none, so the copy gets the result of clone rather than the source's
            	// reference.
            	this.setNode(((HostedApplication) data).getNode() != null ? (PolicyNode) ((HostedApplication) data)
            	                                                                            .getNode().clone() : null);
                this.setApplication(((HostedApplication) data).getApplication() != null ? (Application) ((HostedApplication) data).getApplication().clone() : null);
            }
            catch(CloneNotSupportedException e)
            {
                // A CloneNotSupportedException is logged and swallowed: if the node clone
                // succeeded but the application clone throws, the node is already replaced while
                // the application keeps its previous value.
                this.getLog().error("Error", e);
            }
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }

        if(!(obj instanceof HostedApplication))
        {
            return false;
        }

        HostedApplication ha = (HostedApplication) obj;

        return (super.equals(ha) && ObjectUtil.equals(this.getNode(), ha.getNode())
                            && ObjectUtil.equals(this.getApplication(), ha.getApplication()));
    }

    @Override
    public int hashCode()
    {
        return (this.getClass().hashCode()) ^ ((this.getNode() != null) ? this.getNode().hashCode()
                                                                        : 0)
               ^ ((this.getApplication() != null) ? this.getApplication()
                                                               .hashCode() : 0);
    }

    @Override
    protected Object[] getAuditMessageValues()
    {
        // Both getNode() and getApplication() are dereferenced, so building audit values needs
        // both to be set; a null one throws NullPointerException.
        return new Object[]
        {
            this.getNode().getName(), this.getApplication().getName()
        };
    }
}
