package com.bellator.identity.imanager.backend.dao.vms;

/**
 * Datacenter information object
 */
public class Datacenter extends AbstractVirtualObject {}
