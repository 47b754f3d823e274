package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.VirtualManagementSystem;

/**
 * <p>Interface for database access to {@link VirtualManagementSystem}.</p>
 *
 */
public interface VirtualManagementSystemDao extends 
		DataObjectDao<VirtualManagementSystem>,
		DirtyStatusDao {}
