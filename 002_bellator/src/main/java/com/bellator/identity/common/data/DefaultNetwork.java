/*
 * Models a network as a policy node whose type is fixed to NETWORK, carrying a description and a
 * set of CIDR address blocks. Each constructor sets the type before setValues copies the
 * superclass state and then, for a Network source, the description and address spaces. Equality
 * and hashing extend the policy node's with those two fields. The audit values are the name and
 * the blocks joined with a comma and space.
 */
package com.bellator.identity.common.data;

import com.bellator.common.net.CidrBlock;
import com.bellator.common.util.CollectionUtil;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import java.util.Set;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NetworkType")
public class DefaultNetwork extends AbstractPolicyNode implements Network {
    private String description;

    private Set<CidrBlock> addressSpaces;

    public DefaultNetwork(Network n) {
        this.setType(PolicyNodeType.NETWORK);
        this.setValues(n);
    }

    /**
     * Accepts any PolicyNode; when it is not a Network, only the state copied by the superclass is
     * taken and description and address spaces stay null.
     */
    public DefaultNetwork(PolicyNode n) {
        this.setType(PolicyNodeType.NETWORK);
        this.setValues(n);
    }

    public DefaultNetwork() {
        this.setType(PolicyNodeType.NETWORK);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Set<CidrBlock> getAddressSpaces() {
        return addressSpaces;
    }

    public void setAddressSpaces(Set<CidrBlock> addressSpaces) {
        this.addressSpaces = addressSpaces;
    }

    /*
     *
     * @see com.bellator.identity.common.data.PolicyNode#getType()
     */
    @Override
    public PolicyNodeType getType() {
        // Returns NETWORK whatever value setType stored.
        return PolicyNodeType.NETWORK;
    }

    @Override
    public void setValues(DataObject obj, boolean resetOwnedObjects) {
        super.setValues(obj, resetOwnedObjects);

        if (obj instanceof Network) {
            this.setDescription(((Network) obj).getDescription());
            // The Set returned by the source is stored without making a new set here.
            this.setAddressSpaces(((Network) obj).getAddressSpaces());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Network)) {
            return false;
        }

        Network network = (Network) obj;

        return (super.equals(network)
                && StringUtil.equals(this.getDescription(), network.getDescription())
                && ObjectUtil.equals(this.getAddressSpaces(), network.getAddressSpaces()));
    }

    @Override
    public int hashCode() {
        return super.hashCode()
                ^ ((this.getDescription() != null) ? this.getDescription().hashCode() : 0)
                ^ ((this.getAddressSpaces() != null) ? this.getAddressSpaces().hashCode() : 0);
    }

    @Override
    protected Object[] getAuditMessageValues() {
        return new Object[] {
            this.getName(),
            CollectionUtil.join(this.getAddressSpaces(), ", ")
        };
    }

    /*
     *
     * @see com.bellator.identity.common.data.AbstractPolicyNode#
     * setVirtualManagementSystem
     * (com.bellator.identity.common.data.VirtualManagementSystem)
     */
    @Override
    public void setVirtualManagementSystem(VirtualManagementSystem virtualManagementSystem) {
        // Passing null is accepted and does nothing, while any non-null system is rejected with
        // UnsupportedOperationException; the superclass setter is not called in either case.
        if (virtualManagementSystem != null) {
            throw new UnsupportedOperationException(
                "Networks cannot be association with a VirtualManagementSystem");
        }
    }

    /*
     *
     * @see com.bellator.identity.common.data.AbstractPolicyNode#toString()
     */
    @Override
    public String toString() {
        // Delegates to the superclass toString(boolean) with true.
        return this.toString(true);
    }
}
