package com.bellator.identity.imanager.backend.dao.vms;

/**
 * Folder information object
 */
public class Folder extends AbstractGroupingVirtualObject<VirtualMachine, Folder> {}
