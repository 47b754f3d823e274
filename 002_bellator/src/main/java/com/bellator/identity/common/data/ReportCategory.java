package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ReportCategoryAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Defines the contract for a ReportCategory.
 */
@XmlJavaTypeAdapter(ReportCategoryAdapter.class)
public interface ReportCategory extends AuditableDataObject {
    /**
     * @return The category name.
     */
    public String getName();
    
    /**
     * The category name.
     * 
     * @param name category name.
     */
    public void setName(final String name);
    
    /**
     * A reminder string for a user's organization.
     * 
     * @return A reminder string for a user's organization.
     */
    public String getDescription();

    /**
     * A reminder string for a user's organization.
     * 
     * @param description A reminder string for a user's organization.
     */
    public void setDescription(final String description);
}
