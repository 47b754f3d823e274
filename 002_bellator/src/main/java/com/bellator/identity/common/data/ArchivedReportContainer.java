/*
 * Wraps a list of ArchivedReport objects so JAXB can bind them as one "archivedReports" element
 * with an "archivedReport" child per entry. Each entry goes through ArchivedReportAdapter, since
 * ArchivedReport is an interface. The list is kept by reference, so later changes to the caller's
 * list show up in the output.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ArchivedReportAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Container to list of ArchivedReports in XML based request or response.
 *
 */
@XmlType(name="ArchivedReportListType")
public class ArchivedReportContainer {

    private List<ArchivedReport> archivedReports;

    public ArchivedReportContainer() {
    }

    public ArchivedReportContainer(List<ArchivedReport> archivedReports) {
        this.setArchivedReports(archivedReports);
    }

    public void setArchivedReports(List<ArchivedReport> archivedReports) {
        this.archivedReports = archivedReports;
    }

    /**
     * The adapter is needed here as well as on the interface because each list element is bound on
     * its own.
     */
    @XmlElementWrapper(name = "archivedReports")
    @XmlElement(name = "archivedReport")
    @XmlJavaTypeAdapter(ArchivedReportAdapter.class)
    public List<ArchivedReport> getArchivedReports() {
        return archivedReports;
    }
}
