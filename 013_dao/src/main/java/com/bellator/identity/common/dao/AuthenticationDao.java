/*
 * Declares a single check that reports whether a given JAAS subject authenticates successfully.
 */
package com.bellator.identity.common.dao;

import javax.security.auth.Subject;

import org.springframework.dao.DataAccessException;

public interface AuthenticationDao {
	
	public boolean authenticate(Subject subject) throws DataAccessException;
}
