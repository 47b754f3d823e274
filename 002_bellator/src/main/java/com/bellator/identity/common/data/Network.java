package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;
import com.bellator.common.net.CidrBlock;
import com.bellator.identity.common.data.jaxb.adapters.NetworkAdapter;

import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This interface describes a network. 
 *
 */
@Versioned
@XmlJavaTypeAdapter(value = NetworkAdapter.class)
public interface Network extends Asset {

    /**
     * Shared name for the all-networks entry, so callers compare against this constant instead of
     * repeating the literal.
     */
    public static final String ALL_NETWORK = "Any";

    /**
     * Sets the network description.
     * @param description network description.
     */
    public void setDescription(String description);

    /**
     * Returns the network description.
     * @return network description.
     */
    public String getDescription();


    /**
     * Sets the set of address spaces assignable to the network.
     * @param addressSpaces address spaces, not null.
     */
    public void setAddressSpaces(Set<CidrBlock> addressSpaces);


    /**
     * Returns the set of address spaces associated with this
     * network.
     * @return set of address spaces.
     */
    public Set<CidrBlock> getAddressSpaces();
}
