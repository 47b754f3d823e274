package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * Interface for an application attribute. An application attribute exists for any application that can take on multiple
 * values, or have multiple incarnations. An example is the HTTP application. Multiple different applications can share
 * the HTTP port (web sites, file servers, web services, etc). In this case there is an application definition for the
 * HTTP port with an application attribute for matching everything, or for matching a particular URL.
 * <p/>
 * This approach is required because applications can be distinguished easily if they run on different ports, but if
 * multiple applications run on the same port the application instance can be distinguished if it represents some
 * attribute of the actual application, such as a particular URL.
 */


public interface ApplicationAttribute extends Serializable {

    /**
     * Checks whether this attribute is applicable to the given application.
     *
     * @param application the application to check
     * @return true if the attribute can be used in the given application; false otherwise
     */
    boolean isApplicable(Application application);

    /**
     * Checks whether this attribute is applicable to the given application instance.
     *
     * @param applicationInstance the application to check
     * @return true if the attribute can be used in the given application instance; false otherwise
     */
    boolean isApplicable(ApplicationInstance applicationInstance);

    /**
     * Get the filter query string for this particular attribute, or null if there is none.
     *
     * @return the query string
     */
    String getQueryString();

    /**
     * Clone the object.
     */
    Object clone();
}
