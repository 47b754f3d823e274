package com.bellator.identity.imanager.backend.dao.data;

/**
 * Determines what data should rules be applied to.
 */
public enum RollupRuleDataCriteria {

    /**
     * Only rules for new data in database will be returned.
     */
    NEW_DATA_ONLY,
    /**
     * Only rules for already processed in database will be returned.
     */
    OLD_DATA_ONLY,
    /**
     * All rules will be returned.
     */
    ALL_DATA
}
