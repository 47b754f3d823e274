package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.DomainAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** Bean for containing Domains.
 *
 */
@XmlType(name = "DomainListType")
public class DomainContainer {

    /** List of Domains. */
    private List<Domain> domains;

    /** Default constructor. */
    public DomainContainer() {
    }

    /** Constructore.
     *
     * @param domains List of Domains to store
     */
    public DomainContainer(final List<Domain> domains) {
        // Goes through the setter, so it behaves like setDomains().
        setDomains(domains);
    }

    /** Set Domains.
     *
     * @param val Domains to store
     */
    public void setDomains(final List<Domain> val) {
        // Keeps the caller's list without copying. Later changes to that list show here, and null
        // is accepted.
        this.domains = val;
    }

    /**
     * @return List of Domains
     */
    @XmlElementWrapper(name = "domains")
    @XmlElement(name = "domain")
    @XmlJavaTypeAdapter(value = DomainAdapter.class)
    public List<Domain> getDomains() {
        // In XML this is a domains element with one domain element per entry, each converted by
        // DomainAdapter.
        return domains;
    }


}
