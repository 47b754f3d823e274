package com.bellator.identity.imanager.backend.dao.data;

import java.util.Collection;

import org.springframework.dao.DataAccessException;

/**
 * Extends no base DAO interface. When several policies share a name, getByName returns only the
 * first match, so the other policies with that name cannot be reached by name.
 */
public interface PasswordPolicyDao {

    /**
     * Get default system password policy
     *
     * @return password policy object
     */
    PasswordPolicy getDefaultPasswordPolicy() throws DataAccessException;

    /**
     * Set the systems default password policy
     */
    void setSystemDefault(PasswordPolicy passwordPolicy) throws DataAccessException;

    /**
     * Simply returns all password policies for listings.
     */
    Collection<PasswordPolicy> getAll() throws DataAccessException;

    /**
     * @return the first policy that matches name
     */
    PasswordPolicy getByName(String policyName) throws DataAccessException;

}
