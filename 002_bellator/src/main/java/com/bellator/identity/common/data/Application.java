package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;

/**
 * Definition of interfaces for application data classes.
 */
@Versioned
public interface Application extends SoftDeletableDataObject, Dirty {

    /**
     * These are public compile-time constants, so the compiler inlines them into callers. A
     * changed string only reaches another class after that class is recompiled.
     */
    public static final String ALL_TCP_APPS = "Any TCP";
    /**
     * This follows the same inlining rule as ALL_TCP_APPS; the string is copied into every class
     * that uses it.
     */
    public static final String ALL_UDP_APPS = "Any UDP";
    /**
     * This follows the same inlining rule as ALL_TCP_APPS; the string is copied into every class
     * that uses it.
     */
    public static final String ALL_ICMP_APPS = "Any ICMP";

    /**
     * Get the application attribute.
     *
     * @return The application attribute or null if there is none
     */
    ApplicationAttribute getAttribute();

    /**
     * Get the name of the application. This is the same as the port name.
     *
     * @return The name
     */
    String getName();

    /**
     * Get the {@link Protocol} of the application.
     *
     * @return The protocol
     */
    Protocol getProtocol();

    /**
     * Get the query string for this application if it has an associated query.
     *
     * @return the query string
     */
    String getQueryString();

    /**
     * Set the application attribute.
     *
     * @param attribute The application attribute
     */
    void setAttribute(ApplicationAttribute attribute);

    /**
     * Set the name of the application. This is the same as the port name.
     *
     * @param name The name
     */
    void setName(String name);

    /**
     * Set the {@link Protocol} of the application.
     *
     * @param protocol
     * The protocol
     */
    void setProtocol(Protocol protocol);

    /**
     * The external report id associated with this application.
     * @return the report ID, or null if none is set
     */
    String getReportId();

    /**
     * Set the external report id associated with this application.
     * @param reportId the new report id, or null to unset any existing report id
     */
    void setReportId(String reportId);

    /**
     * Sets the default node group for the application.
     *
     * @param defaultNodeGroup new default node group, may be null
     */
    void setDefaultNodeGroup(NodeGroup defaultNodeGroup);

    /**
     * @return the default node group defined on this application, or null if one is not defined
     */
    NodeGroup getDefaultNodeGroup();

    /**
     * @return the node group traffic direction filter
     * @see TrafficDirection
     */
    TrafficDirection getDefaultNodeGroupTrafficDirectionFilter();

    /**
     * Sets the node group traffic direction filter.
     *
     * @param filter the new traffic direction filter
     * @see TrafficDirection
     */
    void setDefaultNodeGroupTrafficDirectionFilter(TrafficDirection filter);
}
