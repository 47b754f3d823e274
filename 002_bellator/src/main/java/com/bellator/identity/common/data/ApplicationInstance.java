package com.bellator.identity.common.data;

/**
 * Interface for application instances. Applications instances represent identities that have occurred at any time.
 * There are two types of application instances.
 * <l>
 * <li>Intra-TNTGRID Application Instances which represent transactions for which both the clients and servers are on the
 * network.</li>
 * <li>Extra-TNTGRID Application Instances which represent transactions for which either the client or the server is not
 * on the network.</li>
 * </l>
 */
public interface ApplicationInstance
        extends DataObject {

    /**
     * Sets the {@link Protocol}.
     *
     * @param protocol the {@link Protocol} to set.
     */
    void setProtocol(Protocol protocol);

    /**
     * Get the {@link Protocol} of the application instance.
     *
     * @return The {@link Protocol}
     */
    Protocol getProtocol();

    /**
     * Get the application attribute.
     *
     * @return The application attribute or null if there is none
     */
    ApplicationAttribute getAttribute();

    /**
     * Sets the {@link ApplicationAttribute}.
     *
     * @param attribute {@link ApplicationAttribute}
     */
    void setAttribute(ApplicationAttribute attribute);

    /**
     * Sets the host identity.
     *
     * @param hostId The host identity
     */
    void setHostId(long hostId);

    /**
     * Get the identity of the host that was a participant in this application instance.
     *
     * @return The identity
     */
    long getHostId();

    /**
     * Sets the Application identity.
     *
     * @param applicationId The application identity
     */
    void setApplicationId(long applicationId);

    /**
     * Gets the identity of the {@link Application} associated with this instance.
     *
     * @return The identity
     */
    long getApplicationId();
}
