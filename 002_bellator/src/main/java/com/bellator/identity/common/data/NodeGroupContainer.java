package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.NodeGroupAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Contains a collection of {@link NodeGroup} objects.
 */
@XmlType(name = "NodeGroupListType")
public class NodeGroupContainer extends PolicyNodeContainer<NodeGroup> {

    /**
     * Constructs a new instance containing an empty collection of NodeGroups.
     */
    public NodeGroupContainer() {
    }

    /**
     * Constructs a new instance containing the given collection of NodeGroups.
     *
     * @param nodeGroups list of NodeGroups to become contained by this instance
     */
    public NodeGroupContainer(List<NodeGroup> nodeGroups) {
        // The list is handed to PolicyNodeContainer, which holds the storage. This class only
        // gives the accessors NodeGroup-specific names and XML mappings.
        super(nodeGroups);
    }

    /**
     * Sets the collection of NodeGroups contained by this instance.
     *
     * @param nodeGroups list of NodeGroups to become contained by this instance
     */
    public void setNodeGroups(List<NodeGroup> nodeGroups) {
        // This writes the same storage that getNodeGroups reads, so a list set here is what gets
        // marshalled.
        setPolicyNodes(nodeGroups);
    }

    /**
     * Returns the collection of NodeGroups contained by this instance.
     *
     * @return list of NodeGroups contained by this instance
     */
    @SuppressWarnings("unused")
    @XmlElementWrapper(name = "nodeGroups")
    @XmlElement(name = "nodeGroup")
    @XmlJavaTypeAdapter(NodeGroupAdapter.class)
    public List<NodeGroup> getNodeGroups() {
        // JAXB writes this list as a "nodeGroups" wrapper with one "nodeGroup" element per entry,
        // each converted through NodeGroupAdapter.
        return getPolicyNodes();
    }
}
