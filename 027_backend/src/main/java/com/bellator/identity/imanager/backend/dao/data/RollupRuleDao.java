package com.bellator.identity.imanager.backend.dao.data;

import java.util.Collection;

import org.springframework.dao.DataAccessException;

/**
 * Data access interface for {@link RollupRule}
 */
public interface RollupRuleDao extends MutableDao<RollupRule> {

    /**
     * Returns all rules for specified table with certain criteria.
     *
     * @param tableName the table name
     * @param criteria of {@link RollupRuleDataCriteria}
     * @return list of rules
     * @throws org.springframework.dao.DataAccessException error
     */
    Collection<RollupRule> getRulesForTableName(String tableName, Collection<RollupRuleDataCriteria> criteria) throws DataAccessException;

    /**
     * Returns all rules with certain criteria.
     *
     * @param criteria of {@link RollupRuleDataCriteria}
     * @return list of rules
     * @throws org.springframework.dao.DataAccessException error
     */
    Collection<RollupRule> getRules(Collection<RollupRuleDataCriteria> criteria) throws DataAccessException;
}
