package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;
import com.bellator.identity.common.data.jaxb.adapters.NodeGroupAdapter;

import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A NodeGroup is an Asset that is also Groupable and Importable. Membership is changed through
 * addNode, removeNode and removeAllNodes; setMembers and getMembers are deprecated. Wherever a
 * NodeGroup is marshalled, JAXB converts it through NodeGroupAdapter.
 */
@Versioned
@XmlJavaTypeAdapter(NodeGroupAdapter.class)
public interface NodeGroup extends Asset, Groupable, Importable {


    /**
     * Sets the description.
     *
     * @param description the description
     */
    void setDescription(String description);

    /**
     * Returns the description.
     *
     * @return the description
     */
    String getDescription();

    /**
     * Sets the TrustedNetwork to which this instance belongs.
     *
     * @param trustedNetwork the TrustedNetwork to which this instance belongs
     */
    void setTrustedNetwork(TrustedNetwork trustedNetwork);

    /**
     * Returns the TrustedNetwork to which this instance belongs.
     *
     * @return the trusted network
     */
    TrustedNetwork getTrustedNetwork();

    /**
     * Add this node to the node group
     *
     * @param node the node to add to the node group
     */
    void addNode(Node node);

    /**
     * Removes node from this node group.
     *
     * @param node node to remove from node group
     */
    void removeNode(Node node);

    /**
     * Removes all members from this node group.
     */
    void removeAllNodes();

    /**
     * Sets the members of this NodeGroup.
     *
     * @param members members of this node group
     */
    @Deprecated
    void setMembers(Set<Node> members);

    /**
     * Returns an unmodifiable view of the members of this NodeGroup.
     *
     * @return members of this node group.
     */
    @Deprecated
    Set<Node> getMembers();

    /**
     * Returns true if this NodeGroup does not have members.
     */
    boolean isEmpty();

    /**
     * Returns true if SSMT vCOPS monitoring is enabled on this NodeGroup
     *
     * @return true or false
     */
    boolean isVcopsMonitoringEnabled();

    /**
     * Sets if SSMT vCOPS monitoring is enabled on this NodeGroup
     *
     * @param vcopsMonitoringEnabled to set
     */
    void setVcopsMonitoringEnabled(boolean vcopsMonitoringEnabled);

    /**
     * Sets auto membership criteria for this NodeGroup
     *
     * @param autoMemberCriteria to set
     */
    public void setAutoMemberCriteria(String autoMemberCriteria);

    /**
     * Returns auto membership criteria for this NodeGroup
     *
     * @return autoMemberCriteria of this NodeGroup
     */
    public String getAutoMemberCriteria();

    /**
     * This count is a separate int property. Nothing in this interface derives it from getMembers
     * or isEmpty.
     */
    int getCount();

    /**
     * Stores the count as given; it is not checked against the current members.
     */
    void setCount(int count);

}
