package com.bellator.identity.imanager.backend.dao.vms;

/**
 * Connection to a virtual systems management system (for cached connections)
 */
public interface VirtualManagementSystemDataConnection {}
