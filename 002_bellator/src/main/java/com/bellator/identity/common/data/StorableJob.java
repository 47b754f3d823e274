package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.StorableJobAdapter;

import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This is the definition for a Job that can be saved back in to the Data Store.
 */
@XmlJavaTypeAdapter(StorableJobAdapter.class)
public interface StorableJob extends Job, SoftDeletableDataObject {

// Interface Methods

    public Map getAttributes();

    /**
     * Takes an Object key to match the raw Map from getAttributes.
     */
    public boolean hasAttribute(Object object);

    public String getCommand();

    public String getLastStatus();

    public String getName();

    public boolean isActive();

    public void setActive(boolean active);

    /**
     * The map is raw, so this interface fixes no key or value types.
     */
    public void setAttributes(Map attributes);

    public void setCommand(String string);

    public void setLastStatus(String lastStatus);

    public void setName(String name);

    public void setUsesCron(boolean usesCron);

    public boolean getUsesCron();
}
