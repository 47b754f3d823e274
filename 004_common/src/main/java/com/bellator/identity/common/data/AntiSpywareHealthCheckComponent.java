/*
 * Redeclares clone so it can be called through this interface type.
 */
package com.bellator.identity.common.data;

public interface AntiSpywareHealthCheckComponent extends ScanningHealthCheckComponent {
    Object clone();
}
