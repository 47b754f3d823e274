package com.bellator.identity.common.data;

/**
 * Ties an Application to a PolicyNode.
 */
public interface HostedApplication extends AuditableDataObject {

    PolicyNode getNode();

    void setNode(PolicyNode node);

    /**
     * Returns the application.
     * @return application, not null.
     */
    Application getApplication();

    /**
     * Sets the application.
     * @param application the application, not null.
     */
    void setApplication(Application application);
}
