package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ReportFilterAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB Object.  Container class for ReportFilter instances.
 */
@XmlType(name="ReportFilterListType") // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.alwaysOverridePolymorphic.alwaysOverridePolymorphic
public class ReportFilterContainer {
	/**
	 * <tt>List</tt> of ReportFilters.
	 */
	private List<ReportFilter> filters;

	/**
	 * Default Constructor.
	 */
	public ReportFilterContainer() {
	}

	/**
	 * Constructor.
	 * 
	 * @param list <tt>List</tt> of ReportFilters
	 */
	public ReportFilterContainer(final List<ReportFilter> list) {
		// Goes through the setter so both construction paths store the list the same way.
		setReportFilters(list);
	}

	/**
	 * Relation setter.
	 * 
	 * @param list <tt>List</tt> of ReportFilters
	 */
	public void setReportFilters(final List<ReportFilter> list) {
		// The caller's list is stored by reference, so later changes to it are visible through
		// getReportFilters.
		this.filters = list;
	}

	/**
	 * Relation getter.  The wrapper and element names are defined explicitly.
	 * 
	 * @return <tt>List</tt> of ReportFilters
	 */
	@XmlElementWrapper(name="filters")
	@XmlElement(name="filter")
	@XmlJavaTypeAdapter(ReportFilterAdapter.class)
	public List<ReportFilter> getReportFilters() {
		// This produces filters/filter elements. The adapter lets JAXB handle the ReportFilter
		// interface, which it cannot instantiate directly.
		return (this.filters);
	}
}
