/*
 * Keeps a network as its inherited policy-node fields plus one string of CIDR addresses. The
 * string is copied straight from another SimpleNetwork, or built by flattening a Network's address
 * spaces into one comma-separated string. equals and hashCode both cover the superclass state and
 * that string.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.CollectionUtil;
import com.bellator.common.util.StringUtil;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SimpleNetworkType")
public class DefaultSimpleNetwork extends AbstractSimplePolicyNode
        implements SimpleNetwork {

    public DefaultSimpleNetwork(SimpleNetwork network) {
        setValues(network);
    }

    public DefaultSimpleNetwork(Network network) {
        setValues(network);
    }

    public DefaultSimpleNetwork() {
    }

    @Override
    public String getCidrAddresses() {
        return cidrAddresses;
    }

    @Override
    public void setCidrAddresses(String cidr) {
        this.cidrAddresses = cidr;
    }

    public void setValues(SimpleNetwork network) {
        super.setValues(network);
        setCidrAddresses(network.getCidrAddresses());
    }

    public void setValues(Network network) {
        super.setValues(network);
        // A null address-space collection leaves the string null rather than empty; otherwise the
        // spaces are passed to CollectionUtil.join with "," as the separator.
        setCidrAddresses(
                network.getAddressSpaces() != null ? CollectionUtil.join(
                        network.getAddressSpaces(), ",")  : null);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SimpleNetwork)) {
            return false;
        }

        SimpleNetwork otherNetwork = (SimpleNetwork) other;
        boolean equals = super.equals(otherNetwork)
                && StringUtil.equals(getCidrAddresses(),
                otherNetwork.getCidrAddresses());

        return equals;
    }

    @Override
    public int hashCode() {
        // A null address string contributes 0, which leaves the superclass hash unchanged.
        return super.hashCode()
                ^ (getCidrAddresses() != null ? getCidrAddresses().hashCode()
                        : 0);
    }

    private String cidrAddresses;
}
