package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.StorableJobAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This is a workaround class to wrap the list of Jobs.
 * This is required due to the JAXB reference restriction:
 *        <xs:element name="archive_jobs" type="xs:IDREF"/>.
 */
@XmlType(name = "StorableJobListType")
public class StorableJobContainer {

// Variables

    private List<StorableJob> storableJobs;

// Constructors

    public StorableJobContainer() {
    }

    /**
     * Keeps the given list by reference without copying.
     */
    public StorableJobContainer(List<StorableJob> storableJobs) {
        setStorableJobs( storableJobs );
    }

// Accessors

    public void setStorableJobs(List<StorableJob> storableJobs) {
        this.storableJobs = storableJobs;
    }

    /**
     * Each job goes through StorableJobAdapter because JAXB cannot create the StorableJob
     * interface directly.
     */
    @XmlElementWrapper(name="storableJobs")
    @XmlElement(name="storableJob")
    @XmlJavaTypeAdapter(StorableJobAdapter.class)
    public List<StorableJob> getStorableJobs() {
        return storableJobs;
    }
}
