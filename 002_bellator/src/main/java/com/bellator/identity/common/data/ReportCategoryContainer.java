package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ReportCategoryAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB Object.  Container class for ReportCategory instances.
 */
@XmlType (name="ReportCategoryListType") // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.alwaysOverridePolymorphic.alwaysOverridePolymorphic
public class ReportCategoryContainer {
	/**
	 * <tt>List</tt> of ReportCategorys.
	 */
	private List<ReportCategory> reportCategories;

	/**
	 * Default Constructor.
	 */
	public ReportCategoryContainer() {
	}

	/**
	 * Constructor.
	 * 
	 * @param list <tt>List</tt> of ReportCategorys
	 */
	public ReportCategoryContainer(final List<ReportCategory> list) {
		// The setter and getter keep the odd "Categorys" spelling as a pair. JAXB matches them by
		// property name, so renaming only one of them breaks unmarshalling into this container.
		setReportCategorys(list);
	}

	/**
	 * Relation setter.
	 * 
	 * @param list <tt>List</tt> of ReportCategorys
	 */
	public void setReportCategorys(final List<ReportCategory> list) {
		// The caller's list is stored by reference and is not copied.
		this.reportCategories = list;
	}

	/**
	 * Relation getter.  The wrapper and element names are defined explicitly.
	 * 
	 * @return <tt>List</tt> of ReportCategorys
	 */
	@XmlElementWrapper(name = "reportCategories")
	@XmlElement(name="reportCategory")
	@XmlJavaTypeAdapter(ReportCategoryAdapter.class)
	public List<ReportCategory> getReportCategorys() {
		// This produces reportCategories/reportCategory elements. The adapter converts each
		// ReportCategory interface to a type JAXB can instantiate.
		return (this.reportCategories);
	}
}
