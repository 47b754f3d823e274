package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.RoleAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Defines the contract for a Role.
 */
@XmlJavaTypeAdapter(RoleAdapter.class)
public interface Role extends SoftDeletableDataObject {
    /**
     * Id of USER role.
     */
    public static final int USER_ROLE = 100;

    /**
     * Id of the DASHBOARD_ROLE role.
     */
    public static final int DASHBOARD_ROLE = 101;

    /**
     * Id of the REPORT_ADMIN_ROLE role.
     */
    public static final int REPORT_ADMIN_ROLE = 160;

    /**
     * Id of the POLICY_ADMIN_ROLE role.
     */
    public static final int POLICY_ADMIN_ROLE = 200;

    /**
     * Id of the PORTAL_ADMIN_ROLE role.
     */
    public static final int PORTAL_ADMIN_ROLE = 600;

    /**
     * Returns the name.
     *
     * @return the name.
     */
    public String getName();

    /**
     * Sets the Role Name.
     *
     * @param name The role name.
     */
    public void setName(final String name);
}
