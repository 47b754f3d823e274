package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.DomainControllerAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Representation of a server that exports user and membership information.
 */
@XmlJavaTypeAdapter(value = DomainControllerAdapter.class)
public interface DomainController extends SoftDeletableDataObject {
    /** PDC server. */
    int PDC_SERVER = 0;

    /** Active Directory Server. */
    int ACTIVE_DIRECTORY_SERVER = 1;

    /** LDAP Server. */
    int LDAP_SERVER = 2;

    /**
     * Standard LDAP port for plain connections. Constants like this are copied into callers when
     * they are compiled, so changing it means recompiling every class that reads it.
     */
    int DEFAULT_PORT = 389;

    /**
     * Standard port for LDAP over SSL/TLS (LDAPS). The same recompilation rule applies as for
     * DEFAULT_PORT.
     */
    int DEFAULT_SECURE_PORT = 636;

    /**
     * Gets the admin name.
     *
     * @return the admin name
     */
    String getAdminName();

    /**
     * Gets the admin password.
     *
     * @return the admin password
     */
    String getAdminPassword();

    /**
     * Gets the base dn.
     *
     * @return the base dn
     */
    String getBaseDn();

    /**
     * Gets the disabled attribute.
     *
     * @return the disabled attribute
     */
    String getDisabledAttribute();

    /**
     * Gets the domain id.
     *
     * @return the domain id
     */
    int getDomainId();

    /**
     * Gets the group search base.
     *
     * @return the group search base
     */
    String getGroupSearchBase();

    /**
     * Gets the group search filter.
     *
     * @return the group search filter
     */
    String getGroupSearchFilter();

    /**
     * Gets the group user attribute.
     *
     * @return the group user attribute
     */
    String getGroupUserAttribute();

    /** @return the machineGroupSearchBase */
    String getMachineGroupSearchBase();

    /** @return the machineGroupSearchFilter */
    String getMachineGroupSearchFilter();

    /** @return the machineGroupMachineAttribute */
    String getMachineGroupMachineAttribute();

    /** @return the machineGroupNameAttribute */
    String getMachineGroupNameAttribute();

    /** @param machineGroupNameAttribute the machineGroupNameAttribute to set */
    void setMachineGroupNameAttribute(String machineGroupNameAttribute);

    /** @return the machineNameAttribute */
    String getMachineNameAttribute();

    /** @param machineNameAttribute the machineNameAttribute to set */
    void setMachineNameAttribute(String machineNameAttribute);

    /** @param machineGroupSearchBase the machineGroupSearchBase to set */
    void setMachineGroupSearchBase(String machineGroupSearchBase);

    /** @param machineGroupSearchFilter the machineGroupSearchFilter to set */
    void setMachineGroupSearchFilter(String machineGroupSearchFilter);

    /** @param machineGroupMachineAttribute the machineGroupMachineAttribute to set */
    void setMachineGroupMachineAttribute(String machineGroupMachineAttribute);

    /** @return the machineSearchBase */
    String getMachineSearchBase();

    /** @return the machineSearchFilter */
    String getMachineSearchFilter();

    /** @return the machineMachineGroupAttribute */
    String getMachineMachineGroupAttribute();

    /** @param machineSearchBase the machineSearchBase to set */
    void setMachineSearchBase(String machineSearchBase);

    /** @param machineSearchFilter the machineSearchFilter to set */
    void setMachineSearchFilter(String machineSearchFilter);

    /** @param machineMachineGroupAttribute the machineMachineGroupAttribute to set */
    void setMachineMachineGroupAttribute(String machineMachineGroupAttribute);

    /**
     * Gets the host name.
     *
     * @return the host name
     */
    String getHostName();

    /** @return the machineHostNameAttribute */
    String getMachineHostNameAttribute();

    /** @param machineHostNameAttribute the machineHostNameAttribute to set */
    void setMachineHostNameAttribute(String machineHostNameAttribute);

    /** @return the machineIpAddressAttribute */
    String getMachineIpAddressAttribute();

    /** @param machineIpAddressAttribute the machineIpAddressAttribute to set */
    void setMachineIpAddressAttribute(String machineIpAddressAttribute);

    /**
     * Gets the login attribute.
     *
     * @return the login attribute
     */
    String getLoginAttribute();

    /**
     * Gets the mail attribute.
     *
     * @return the mail attribute
     */
    String getMailAttribute();

    /**
     * Gets the type.
     *
     * @return the type
     */
    int getType();

    /**
     * Gets the user group attribute.
     *
     * @return the user group attribute
     */
    String getUserGroupAttribute();

    /**
     * Gets the user search base.
     *
     * @return the user search base
     */
    String getUserSearchBase();

    /**
     * Gets the user search filter.
     *
     * @return the user search filter
     */
    String getUserSearchFilter();

    /**
     * Checks if is active directory.
     *
     * @return true, if is active directory
     */
    boolean isActiveDirectory();

    /**
     * Checks if is directory server.
     *
     * @return true, if is directory server
     */
    boolean isDirectoryServer();

    /**
     * Sets the admin name.
     *
     * @param adminName the admin name to set
     */
    void setAdminName(String adminName);

    /**
     * Sets the admin password.
     *
     * @param adminPassword the admin password to set
     */
    void setAdminPassword(String adminPassword);

    /**
     * Sets the base dn.
     *
     * @param baseDn the base dn to set
     */
    void setBaseDn(String baseDn);

    /**
     * Sets the disabled attribute.
     *
     * @param disabledAttribute the disabled attribute to set
     */
    void setDisabledAttribute(String disabledAttribute);

    /**
     * Sets the domain id.
     *
     * @param domainId the domainId to set
     */
    void setDomainId(int domainId);

    /**
     * Sets the group search base.
     *
     * @param groupSearchBase the group search base to set
     */
    void setGroupSearchBase(String groupSearchBase);

    /**
     * Sets the group search filter.
     *
     * @param groupSearchFilter the group search filter to set
     */
    void setGroupSearchFilter(String groupSearchFilter);

    /**
     * Sets the group user attribute.
     *
     * @param groupUserAttribute the group user attribute to set
     */
    void setGroupUserAttribute(String groupUserAttribute);

    /**
     * Sets the host name.
     *
     * @param hostName the host name to set
     */
    void setHostName(String hostName);

    /**
     * Sets the login attribute.
     *
     * @param loginAttribute the login attribute to set
     */
    void setLoginAttribute(String loginAttribute);

    /**
     * Sets the mail attribute.
     *
     * @param mailAttribute the mail attribute to set
     */
    void setMailAttribute(String mailAttribute);

    /**
     * Sets the type.
     *
     * @param type the type to set
     */
    void setType(int type);

    /**
     * Sets the user group attribute.
     *
     * @param userGroupAttribute the user group attribute to set
     */
    void setUserGroupAttribute(String userGroupAttribute);

    /**
     * Sets the user search base.
     *
     * @param userSearchBase the user search base to set
     */
    void setUserSearchBase(String userSearchBase);

    /**
     * Sets the user search filter.
     *
     * @param userSearchFilter the user search filter to set
     */
    void setUserSearchFilter(String userSearchFilter);

    /**
     * @return the encrypted
     */
    boolean isEncrypted();

    /**
     * @param encrypted the encrypted to set
     */
    void setEncrypted(boolean encrypted);

    /**
     * @return the port
     */
    int getPort();

    /**
     * @param port the port to set
     */
    void setPort(int port);

    /**
     * Returns the group name attribute stored for this controller, counterpart of
     * setGroupNameAttribute.
     */
    String getGroupNameAttribute();

    /**
     * Every implementation must provide this setter together with getGroupNameAttribute.
     */
    void setGroupNameAttribute(String groupNameAttribute);

    /** @return the LDAP attribute we'll use to get the unique machine identifier from */
    String getUniqueOsIdentifierAttribute();

    /** Set the LDAP attribute we'll use to get the unique machine identifier from.
     *
     * @param attribute The LDAP attribute to use
     */
    void setUniqueOsIdentifierAttribute(String attribute);

}
