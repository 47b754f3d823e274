package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.RemoteCopyMethodAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Defines the contract for a RemoteCopyMethod specifying how to transfer files.
 * 
 */
@XmlJavaTypeAdapter(RemoteCopyMethodAdapter.class)
public interface RemoteCopyMethod extends AuditableDataObject {
    /**
     * Returns the description.
     *
     * @return the description.
     */
    public String getDescription();

    /**
     * Returns the name.
     *
     * @return the name.
     */
    public String getName();

    /**
     * Returns the protocol.
     *
     * @return the protocol.
     */
    public String getProtocol();

    /**
     * Sets the description.
     * @param description The description.
     */
    public void setDescription(final String description);

    /**
     * Sets the name.
     * @param name The name.
     */
    public void setName(final String name);

    /**
     * Sets the protocol.
     * @param protocol The protocol.
     */
    public void setProtocol(final String protocol);
}
