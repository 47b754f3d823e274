package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * Represents an application service.
 *
 */
public interface ApplicationService extends Serializable, Cloneable, Identifiable<Integer>, Copyable<ApplicationService>, VersionedObject {
    /**
     * Get the service name.
     *
     * @return The name.
     */
    String getName();

    /**
     * Set the service name.
     *
     * @param name The service name.
     */
    void setName(String name);

    /**
     * Get the service description.
     *
     * @return The description.
     */
    String getDescription();

    /**
     * Set the service description.
     *
     * @param description The description.
     */
    void setDescription(String description);

    /**
     * Set the service type.
     *
     * @param type The type.
     */
    void setType(ApplicationServiceType type);

    /**
     * Get the service type.
     *
     * @return The type.
     */
    ApplicationServiceType getType();
}
