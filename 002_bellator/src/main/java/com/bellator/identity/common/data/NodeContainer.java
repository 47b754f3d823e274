package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.NodeAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Contains a collection of {@link Node} objects.
 *
 * @param <T> node type
 */
@XmlType(name = "NodeListType")
public class NodeContainer<T extends Node> extends PolicyNodeContainer<T> {

    /**
     * Constructs a new instance containing an empty collection of Nodes.
     */
    public NodeContainer() {
    }

    /**
     * Constructs a new instance containing the given collection of Nodes.
     *
     * @param nodes list of Nodes to become contained by this instance
     */
    public NodeContainer(List<T> nodes) {
        // The list is handed to PolicyNodeContainer, which holds the storage. This class only
        // gives the accessors Node-specific names and XML mappings.
        super(nodes);
    }

    /**
     * Sets the collection of Nodes contained by this instance.
     *
     * @param nodes list of Nodes to become contained by this instance
     */
    public void setNodes(List<T> nodes) {
        // This writes the same storage that getNodes reads, so a list set here is what gets
        // marshalled.
        setPolicyNodes(nodes);
    }

    /**
     * Returns the collection of Nodes contained by this instance.
     *
     * @return list of Nodes contained by this instance
     */
    @SuppressWarnings("unused")
    @XmlElementWrapper(name = "nodes")
    @XmlElement(name = "node")
    @XmlJavaTypeAdapter(NodeAdapter.class)
    public List<T> getNodes() {
        // JAXB writes this as a "nodes" wrapper with one "node" element per entry. T is bounded by
        // Node, so every entry can go through NodeAdapter.
        return getPolicyNodes();
    }
}
