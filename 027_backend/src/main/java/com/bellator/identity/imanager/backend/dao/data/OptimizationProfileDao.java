/*
 * Adds to the generic identifiable-object lookups one method that returns every optimization
 * profile as a set.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.OptimizationProfile;

import java.util.Set;

public interface OptimizationProfileDao extends IdentifiableDao<OptimizationProfile> {
    Set<OptimizationProfile> getAll();
}
