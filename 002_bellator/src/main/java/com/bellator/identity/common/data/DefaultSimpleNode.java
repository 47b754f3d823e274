/*
 * Keeps a node as its inherited policy-node fields plus an int sid and a textual IP address. The
 * address is copied directly from another SimpleNode, or taken from a Node as the host address of
 * its first IPv4 interface. equals and hashCode cover the superclass state, the sid and the
 * address.
 */
package com.bellator.identity.common.data;

import java.net.Inet4Address;

import com.bellator.common.util.StringUtil;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SimpleNodeType")
public class DefaultSimpleNode extends AbstractSimplePolicyNode
        implements SimpleNode {

    public DefaultSimpleNode(SimpleNode node) {
        setValues(node);
    }

    public DefaultSimpleNode(Node node) {
        setValues(node);
    }

    public DefaultSimpleNode() {
    }

    @Override
    public int getSid() {
        return sid;
    }

    @Override
    public void setSid(int sid) {
        this.sid = sid;
    }

    @Override
    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setValues(SimpleNode node) {
        super.setValues(node);
        setSid(node.getSid());
        setIpAddress(node.getIpAddress());
    }

    public void setValues(Node node) {
        super.setValues(node);
        setSid(node.getSid());
        // use the first interface with an IPv4 address
        for (Interface intf : node.getInterfaces()) {
            if (intf.getIpAddress() instanceof Inet4Address) {
                setIpAddress(intf.getIpAddress().getHostAddress());
                break;
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SimpleNode)) {
            return false;
        }

        SimpleNode otherNode = (SimpleNode) other;
        boolean equals = super.equals(otherNode)
                && getSid() == otherNode.getSid()
                && StringUtil.equals(getIpAddress(), otherNode.getIpAddress());

        return equals;
    }

    @Override
    public int hashCode() {
        // A null address contributes 0 to the XOR, as does a sid of 0.
        return super.hashCode() ^ getSid()
                ^ (getIpAddress() != null ? getIpAddress().hashCode() : 0);
    }

    private int sid;
    private String ipAddress;
}
