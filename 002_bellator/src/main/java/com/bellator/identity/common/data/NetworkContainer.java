package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.NetworkAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Contains a collection of {@link Network} objects.
 */
@XmlType(name = "NetworkListType")
public class NetworkContainer extends PolicyNodeContainer<Network> {

    /**
     * Constructs a new instance containing an empty collection of Networks.
     */
    public NetworkContainer() {
    }

    /**
     * Constructs a new instance containing the given collection of Networks.
     *
     * @param networks list of Networks to become contained by this instance
     */
    public NetworkContainer(List<Network> networks) {
        // The list is handed to PolicyNodeContainer, which holds the storage. This class only
        // gives the accessors Network-specific names and XML mappings.
        super(networks);
    }

    /**
     * Sets the collection of Networks contained by this instance.
     *
     * @param networks list of Networks to become contained by this instance
     */
    public void setNetworks(List<Network> networks) {
        // This writes the same storage that getNetworks reads, so a list set here is what gets
        // marshalled.
        setPolicyNodes(networks);
    }

    /**
     * Returns the collection of Networks contained by this instance.
     *
     * @return list of Networks contained by this instance
     */
    @SuppressWarnings("unused")
    @XmlElementWrapper(name = "networks")
    @XmlElement(name = "network")
    @XmlJavaTypeAdapter(NetworkAdapter.class)
    public List<Network> getNetworks() {
        // JAXB writes this list as one "networks" wrapper with a "network" element per entry, each
        // converted through NetworkAdapter.
        return getPolicyNodes();
    }
}
