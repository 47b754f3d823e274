/*
 * Keeps a node group as its inherited policy-node fields plus a plain int array of member node
 * IDs. The array is set wholesale from another SimpleNodeGroup, built from a NodeGroup's member
 * nodes, or changed one ID at a time. addNode and removeNode swap in a fresh array instead of
 * editing the old one. Equality and hashing reduce the array to a single XOR summary from
 * getNodeIdsHashCode.
 */
package com.bellator.identity.common.data;

import java.util.Arrays;
import java.util.Collection;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SimpleNodeGroupType")
public class DefaultSimpleNodeGroup extends AbstractSimplePolicyNode
        implements SimpleNodeGroup {

    public DefaultSimpleNodeGroup(SimpleNodeGroup nodeGroup) {
        setValues(nodeGroup);
    }

    public DefaultSimpleNodeGroup(NodeGroup nodeGroup) {
        setValues(nodeGroup);
    }

    public DefaultSimpleNodeGroup() {

    }

    public void addNode(Node node) {
        addNode(node.getId());
    }

    @Override
    public void addNode(int nodeId) {
        if (nodeIds != null) {
            // Only a negative binarySearch result, meaning not found, adds the ID. It goes into a
            // new array one longer, in the last slot: [2, 5] plus 8 gives [2, 5, 8].
            if (Arrays.binarySearch(nodeIds, nodeId) < 0) {
                int[] temp = new int[nodeIds.length + 1];
                System.arraycopy(nodeIds, 0, temp, 0, nodeIds.length);
                temp[temp.length - 1] = nodeId;
                this.nodeIds = temp;
            }
        } else {
            nodeIds = new int[] { nodeId };
        }
    }

    public void removeNode(Node node) {
        removeNode(node.getId());
    }

    @Override
    public void removeNode(int nodeId) {
        int index = 0;
        // A found position splits the copy around that index, so removing 5 from [2, 5, 8] yields
        // [2, 8]; an absent ID changes nothing.
        if ((index = Arrays.binarySearch(nodeIds, nodeId)) >= 0) {
            int[] temp = new int[nodeIds.length - 1];
            for (int i = 0; i < index; ++i) {
                temp[i] = nodeIds[i];
            }
            for (int i = index + 1; i < nodeIds.length; ++i) {
                temp[i - 1] = nodeIds[i];
            }
            nodeIds = temp;
        }
    }

    public void removeAllNodes() {
        nodeIds = null;
    }

    @Override
    public int[] getNodeIds() {
        return nodeIds;
    }

    @Override
    public void setNodeIds(int[] nodeIds) {
        this.nodeIds = nodeIds;
    }

    public void setMembers(Collection<Node> nodes) {
        if (nodes != null) {
            // Node IDs land in the collection's iteration order; a null collection sets the array
            // to null.
            int[] temp = new int[nodes.size()];
            int current = 0;
            for (Node node : nodes) {
                temp[current] = node.getId();
                ++current;
            }
            setNodeIds(temp);
        } else {
            setNodeIds(null);
        }
    }

    @Override
    public int getNodeIdsHashCode() {
        // Each ID is XORed into the seed, so order is ignored, and null and empty arrays both give
        // 356345252. A single ID 4 gives 356345252 ^ 4 = 356345248.
        int hashCode = 356345252;
        if (nodeIds != null) {
            for (int i = 0; i < nodeIds.length; ++i) {
                hashCode ^= nodeIds[i];
            }
        }
        return hashCode;
    }

    public void setValues(SimpleNodeGroup group) {
        super.setValues(group);
        setNodeIds(group.getNodeIds());
    }

    public void setValues(NodeGroup group) {
        super.setValues(group);
        setMembers(group.getMembers());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SimpleNodeGroup)) {
            return false;
        }

        SimpleNodeGroup otherGroup = (SimpleNodeGroup) other;
        boolean equals = super.equals(otherGroup);
        if (equals) {
            // After the superclass fields match, only the XOR summaries of the two ID arrays
            // decide, so the same IDs in a different order still compare equal.
            equals &= getNodeIdsHashCode() == otherGroup.getNodeIdsHashCode();
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ getNodeIdsHashCode();
    }

    private int[] nodeIds;

}
