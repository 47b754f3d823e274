package com.bellator.identity.common.backend.dao.impl.config;

/**
 * Thrown by the configuration strategies when the appliance's configuration cannot be read or
 * written. DefaultSystemConfigurationDaoImpl turns it into a DataAccessException.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
