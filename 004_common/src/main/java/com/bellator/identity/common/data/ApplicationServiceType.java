/*
 * The three kinds an application service can be tagged with.
 */
package com.bellator.identity.common.data;

public enum ApplicationServiceType {
    SERVICE, DRIVER, UNKNOWN
}
