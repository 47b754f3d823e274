package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * Holds the root, friend and console account passwords as plain strings, each null until set.
 * Unlike its sibling classes it has no JAXB annotation. Being Serializable with no transient
 * fields, all three values go with any serialized copy.
 */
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
