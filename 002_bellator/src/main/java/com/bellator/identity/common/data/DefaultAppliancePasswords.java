package com.bellator.identity.common.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the root, friend and console account passwords as plain strings, each null until set.
 * JAXB annotated like its sibling classes. Being Serializable with no transient fields, all three
 * values go with any serialized copy.
 */
// the element the backend services name it (@WebParam/@WebResult), so XFire writes it as that part
@XmlRootElement(name = "appliancePasswords", namespace = "http://www.bellator.com/identity/common/backend")
@XmlType(name = "AppliancePasswordsType")
public class DefaultAppliancePasswords implements AppliancePasswords, Serializable {

    private String tnconsolePassword = null;
    private String friendPassword = null;
    private String rootPassword = null;

    /**
     * @return defaultFriendPassword
     */
    @Override
    public String getFriendPassword() {
        return friendPassword;
    }

    /**
     * @param newFriendPassword The default friend user account password for the appliance.
     */
    @Override
    public void setFriendPassword(final String newFriendPassword) {
        this.friendPassword = newFriendPassword;
    }

    /**
     * @return Default root user account password.
     */
    @Override
    public String getRootPassword() {
        return rootPassword;
    }

    /**
     * @param newRootPassword The default root user account password for the appliance.
     */
    @Override
    public void setRootPassword(final String newRootPassword) {
        this.rootPassword = newRootPassword;
    }

    /**
     * @return Default console user account password.
     */
    @Override
    public String getTnconsolePassword() {
        return tnconsolePassword;
    }

    /**
     * @param newtnConsolePassword The default console user account password for the appliance.
     */
    @Override
    public void setTnconsolePassword(final String newtnConsolePassword) {
        this.tnconsolePassword = newtnConsolePassword;
    }

}
