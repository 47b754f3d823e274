/*
 * Joins the definable product health check and activation contracts, and makes clone public.
 */
package com.bellator.identity.common.data;

public interface FirewallHealthCheckComponent extends DefineableProductHealthCheckComponent, Activatable {

    public Object clone();
}
