/*
 * Wraps a list of HostedApplication objects for JAXB as a hostedApplications element with one
 * hostedApplication child per entry. HostedApplicationAdapter converts each entry because the list
 * holds interface types. The list is stored and returned as the same reference.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.HostedApplicationAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name="HostedApplicationListType")
public class HostedApplicationContainer {

    private List<HostedApplication> hostedApplications;

    /**
     * JAXB needs this no-argument constructor to create the container before filling it.
     */
    public HostedApplicationContainer() {
    }

    public HostedApplicationContainer(List<HostedApplication> hostedApplications) {
        setHostedApplications(hostedApplications);
    }

    public void setHostedApplications(List<HostedApplication> hostedApplications) {
        this.hostedApplications = hostedApplications;
    }

    @XmlElementWrapper(name="hostedApplications")
    @XmlElement(name="hostedApplication")
    @XmlJavaTypeAdapter(HostedApplicationAdapter.class)
    public List<HostedApplication> getHostedApplications() {
        return hostedApplications;
    }
}
