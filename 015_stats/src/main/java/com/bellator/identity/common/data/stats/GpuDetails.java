/*
 * Adds no members to the shared GPU and NPU details base.
 */
package com.bellator.identity.common.data.stats;

@SuppressWarnings("serial")
public class GpuDetails extends AbstractGpuNpuDetails {

}
