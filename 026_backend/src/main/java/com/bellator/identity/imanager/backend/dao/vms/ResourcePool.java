package com.bellator.identity.imanager.backend.dao.vms;

/**
 * ResourcePool information object
 */
public class ResourcePool extends AbstractGroupingVirtualObject<VirtualMachine, ResourcePool> {}
