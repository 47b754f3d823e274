package com.bellator.identity.imanager.backend.dao.vms;

/**
 * Cluster information object
 */
public class Cluster extends AbstractVirtualObject {}
