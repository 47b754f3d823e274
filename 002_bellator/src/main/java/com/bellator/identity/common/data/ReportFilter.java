package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ReportFilterAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Defines the contract for a ReportFilter describing its property.
 */
@XmlJavaTypeAdapter(ReportFilterAdapter.class)
public interface ReportFilter extends AuditableDataObject {
    /**
     * @return The name of the report filter. 
     */
    public String getName();
    
    /**
     * Sets the name of the report filter.
     *
     * @param name name of the report filter.
     */
    public void setName(final String name);
    
    /**
     * @return A description of how the report filter is used.
     */
    public String getDescription();
    
    /**
     * Sets the description of how the report filter is used.
     *
     * @param description description of how the report filter is used.
     */
    public void setDescription(final String description);

    /**
     * @return A string that describes the filter. 
     */
    public String getFilter();
    
    /**
     * Sets the string that describes the filter.
     *
     * @param filter A string that describes the filter.
     */
    public void setFilter(final String filter);
}
