/*
 * Holds a named group of nodes together with a description, a trusted network, a monitoring flag,
 * an auto-member criteria string and a count, and binds them to XML as NodeGroupType. Every
 * constructor marks the object as a NODEGROUP policy node with domain object type 4, and the copy
 * constructors fill it in through setValues. The member set stays null until addNode or setMembers
 * supplies one. Equality and hashing cover the superclass state plus the description, trusted
 * network, monitoring flag, import time and criteria; members and count take no part in either.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.jaxb.adapters.NodeAdapter;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(
        name = "NodeGroupType"
)
public class DefaultNodeGroup extends AbstractPolicyNode implements NodeGroup {
    private String description;
    /**
     * Being transient, this field is skipped by Java serialization; XML output comes from the
     * annotated getMembers instead.
     */
    protected transient Set<Node> members;
    private TrustedNetwork trustedNetwork;
    private boolean vcopsMonitoringEnabled;
    private String autoMemberCriteria;
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getAutoMemberCriteria() {
        return this.autoMemberCriteria;
    }

    public void setAutoMemberCriteria(String autoMemberCriteria) {
        this.autoMemberCriteria = autoMemberCriteria;
    }

    public boolean isVcopsMonitoringEnabled() {
        return this.vcopsMonitoringEnabled;
    }

    public void setVcopsMonitoringEnabled(boolean vcopsMonitoringEnabled) {
        this.vcopsMonitoringEnabled = vcopsMonitoringEnabled;
    }

    public DefaultNodeGroup(NodeGroup group) {
        // setValues below also calls setType with the source's type, but getType here reports
        // NODEGROUP whatever was stored.
        this.setType(PolicyNodeType.NODEGROUP);
        this.setValues(group);
        // This is set after setValues, so any value the copy assigned is replaced by 4.
        this.setDomainObjectType(4);
    }

    public DefaultNodeGroup(PolicyNode group) {
        this.setType(PolicyNodeType.NODEGROUP);
        this.setValues(group);
        this.setDomainObjectType(4);
    }

    public DefaultNodeGroup() {
        this.setType(PolicyNodeType.NODEGROUP);
        this.setDomainObjectType(4);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void addNode(Node node) {
        // The set is created lazily on the first add, so a fresh group holds no collection at all.
        if(this.members == null) {
            this.members = new HashSet();
        }

        // Set semantics apply: adding a node that is equal to one already present leaves the group
        // unchanged.
        this.members.add(node);
    }

    public void removeNode(Node node) {
        if(this.members == null) {
            return;
        }

        this.members.remove(node);
    }

    public void removeAllNodes() {
        if(this.members != null) {
            // Clearing keeps the same set instance, so a reference obtained earlier from
            // getMembers also becomes empty.
            this.members.clear();
        }

    }

    public void setMembers(Set<Node> nodes) {
        // The caller's set is stored as it is, so a later addNode or removeNode changes that same
        // set.
        this.members = nodes;
    }

    /**
     * The XML form is a members element holding one member element per node, each converted by
     * NodeAdapter. The getter returns the live set, which may be null.
     */
    @XmlElementWrapper(
            name = "members"
    )
    @XmlElement(
            name = "member"
    )
    @XmlJavaTypeAdapter(NodeAdapter.class)
    public Set<Node> getMembers() {
        return this.members;
    }

    public boolean isEmpty() {
        // A null set and an empty set both count as empty.
        return this.members == null || this.members.size() == 0;
    }

    public PolicyNodeType getType() {
        // This always answers NODEGROUP, regardless of the value given to setType.
        return PolicyNodeType.NODEGROUP;
    }

    /**
     * With lax any-element binding, an unmarshalled element whose class JAXB knows is bound to
     * that class; otherwise it is kept as a DOM element.
     */
    @XmlAnyElement(lax = true)
    public TrustedNetwork getTrustedNetwork() {
        return this.trustedNetwork;
    }

    public void setTrustedNetwork(TrustedNetwork trustedNetwork) {
        this.trustedNetwork = trustedNetwork;
    }

    @Override
    public void setValues(DataObject object, boolean resetOwnedObjects) {
        // The base fields are copied first. The group-specific fields are copied only when the
        // source is a NodeGroup.
        super.setValues(object, resetOwnedObjects);
        if(object instanceof NodeGroup) {
            this.setDescription(((NodeGroup)object).getDescription());
            this.setType(((NodeGroup)object).getType());
            // The member set is copied into a new HashSet that still shares the Node objects. A
            // null source set becomes an empty set, not null.
            this.setMembers(((NodeGroup)object).getMembers() != null?new HashSet(((NodeGroup)object).getMembers()):new HashSet());

            try {
                // The trusted network is cloned so that edits do not reach the source. If clone
                // throws, the exception is swallowed and the current trusted network stays in
                // place.
                this.setTrustedNetwork(((NodeGroup)object).getTrustedNetwork() != null?(TrustedNetwork)((NodeGroup)object).getTrustedNetwork().clone():null);
            } catch (CloneNotSupportedException e) {
                ;
            }

            // A new Date is made so that changing the source's timestamp does not change this
            // group's.
            this.setImportTime(((NodeGroup)object).getImportTime() != null?new Date(((NodeGroup)object).getImportTime().getTime()):null);
            this.setVcopsMonitoringEnabled(((NodeGroup)object).isVcopsMonitoringEnabled());
            this.setAutoMemberCriteria(((NodeGroup)object).getAutoMemberCriteria());
        }

    }

    /**
     * Node ids are XOR-ed into a seed, so their order does not matter. For example, ids 3 and 5
     * give seed^6. Each element is cast to Asset, and two nodes with the same id cancel each other
     * out.
     */
    private int nodeCollectionHashCode(Collection nodes) {
        int hashCode = 523232526;
        if(nodes != null) {
            Iterator it = nodes.iterator();

            while(it.hasNext()) {
                Asset node = (Asset)it.next();
                hashCode ^= node.getId();
            }
        }

        return hashCode;
    }

    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(!(obj instanceof NodeGroup)) {
            return false;
        } else {
            NodeGroup nodeGroup = (NodeGroup)obj;
            // Any NodeGroup implementation can compare equal here; members and count are not
            // compared.
            boolean equals = super.equals(nodeGroup) && ObjectUtil.equals(this.getTrustedNetwork(), nodeGroup.getTrustedNetwork()) && this.isVcopsMonitoringEnabled() == nodeGroup.isVcopsMonitoringEnabled() && StringUtil.equals(this.getDescription(), nodeGroup.getDescription()) && ObjectUtil.equals(this.getImportTime(), nodeGroup.getImportTime()) && StringUtil.equals(this.getAutoMemberCriteria(), nodeGroup.getAutoMemberCriteria());
            return equals;
        }
    }

    public int hashCode() {
        // The hash XORs the same fields that equals compares, and an enabled monitoring flag adds
        // a fixed constant.
        return super.hashCode() ^ (this.trustedNetwork != null?this.getTrustedNetwork().hashCode():0) ^ (this.isVcopsMonitoringEnabled()?92923942:0) ^ (this.description != null?this.getDescription().hashCode():0) ^ (this.getImportTime() != null?this.getImportTime().hashCode():0) ^ (this.getAutoMemberCriteria() != null?this.getAutoMemberCriteria().hashCode():0);
    }

    protected Collection getToStringMethods() {
        // getMembers is removed from the inherited list of getters so that the string form leaves
        // out the member list. Iterator.remove allows removal during the loop.
        Collection toStringMethods = super.getToStringMethods();
        Iterator it = toStringMethods.iterator();

        while(it.hasNext()) {
            Method m = (Method)it.next();
            if(m.getName().equals("getMembers")) {
                it.remove();
            }
        }

        return toStringMethods;
    }

    /**
     * Member names are joined with the audit separator, which goes only before the second and
     * later names. For example, A, B and C give A, separator, B, separator, C. The order follows
     * HashSet iteration, and a null or empty set yields the empty-value marker.
     */
    private String getMemberAuditMessage() {
        StringBuffer strbf = new StringBuffer();
        if(this.getMembers() != null && this.getMembers().size() > 0) {
            Iterator it = this.getMembers().iterator();

            while(it.hasNext()) {
                Node member = (Node)it.next();
                if(strbf.length() > 0) {
                    strbf.append(Strings.MULTIVALUE_SEPARATOR_AUDIT_VALUE);
                }

                strbf.append(member.getName());
            }
        } else {
            strbf.append(Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE);
        }

        return strbf.toString();
    }

    /**
     * The values are returned in order: name, description (or "" when not defined), trusted
     * network name (or "" when none) and the member list.
     */
    protected Object[] getAuditMessageValues() {
        return new Object[]{this.getName(), 
        		StringUtil.defined(this.getDescription())?this.getDescription():"", 
        		this.getTrustedNetwork() != null?this.getTrustedNetwork().getName():"", 
        		this.getMemberAuditMessage()};        
    }
}
