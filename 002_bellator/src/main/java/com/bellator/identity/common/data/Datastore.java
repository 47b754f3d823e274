/*
 * Holds one storage datastore as seen by a virtual management system, with its name, type, URI,
 * size figures, disk names and the time it was imported. equals and hashCode delegate to
 * ObjectUtil's annotation-based helpers. The getters marked AffectsEquals and AffectsHashCode are
 * name, type, uri, capacity, importTime, virtualManagementSystem and diskNames, while freeSpace,
 * available and accessedByMultipleHosts carry neither mark.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.jaxb.adapters.UriAdapter;
import com.bellator.common.util.ObjectUtil;

import java.net.URI;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Soft-deletable data object, serialised to XML under the DatastoreType name.
 */
@XmlType(name = "DatastoreType")
public class Datastore extends AbstractSoftDeletableDataObject {

    private String name;
    /**
     * Boxed Long, so capacity and free space can be null when unknown, unlike the primitive flags
     * that default to false.
     */
    private Long capacity;
    private Long freeSpace;
    private boolean available;
    private String type;
    private URI uri;
    private boolean accessedByMultipleHosts;
    private Date importTime;
    private VirtualManagementSystem virtualManagementSystem;
	/**
	 * Held as given by the setter; the getter returns that same collection.
	 */
	private Collection<String> diskNames;

    /**
     * Marked for equality and hashing, so the related VirtualManagementSystem's identity takes
     * part in comparing datastores.
     */
    @AffectsEquals
    @AffectsHashCode
    public VirtualManagementSystem getVirtualManagementSystem() {
        return virtualManagementSystem;
    }

    public void setVirtualManagementSystem(VirtualManagementSystem virtualManagementSystem) {
        this.virtualManagementSystem = virtualManagementSystem;
    }

    /**
     * Import time is one of the marked values, so two otherwise identical datastores with
     * different import times are compared with differing inputs.
     */
    @AffectsEquals
    @AffectsHashCode
    public Date getImportTime() {
        return importTime;
    }

    public void setImportTime(Date timeStamp) {
        this.importTime = timeStamp;
    }

    /**
     * @return Capacity
     */
    @AffectsEquals
    @AffectsHashCode
    public Long getCapacity() {
        return capacity;
    }

    public void setCapacity(Long capacity) {
        this.capacity = capacity;
    }

    /**
     * Gets the free space.
     *
     * @return Free space
     */
    public Long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(Long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Gets the type of this datastore. Examples could be "NFS", "VMFS", etc.
     *
     * @return Type of this datastore.
     */
    @AffectsEquals
    @AffectsHashCode
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * URI is marshalled through UriAdapter for XML.
     */
    @AffectsEquals
    @AffectsHashCode
    @XmlJavaTypeAdapter(UriAdapter.class)
    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    /**
     * @return true - This Datastore is accessed by multiple hosts; false - Datastore is accessed by a single
     * host or not known
     */
    public boolean isAccessedByMultipleHosts() {
        return accessedByMultipleHosts;
    }

    public void setAccessedByMultipleHosts(boolean accessedByMultipleHosts) {
        this.accessedByMultipleHosts = accessedByMultipleHosts;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCodeViaAnnotations(this);
    }

    /**
     * Audit messages get the name then the type, in that order; either may be null if never set.
     */
    @Override
    protected Object[] getAuditMessageValues() {
        return new String[]{
            getName(), getType()
        };
    }

	@AffectsEquals
	@AffectsHashCode
	public Collection<String> getDiskNames() {
		return diskNames;
	}

	public void setDiskNames(Collection<String> diskNames) {
		this.diskNames = diskNames;
	}
}
