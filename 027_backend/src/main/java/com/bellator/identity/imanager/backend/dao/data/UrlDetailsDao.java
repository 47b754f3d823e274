/*
 * Declares lookup of UrlDetails by id or by URI, and adding a URI; includeTags lets the caller
 * choose whether tags are loaded.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.UrlDetails;

import java.net.URI;

import org.springframework.dao.DataAccessException;

/**
 * Interface for database access to {@link UrlDetails}
 * 
 * 
 */
public interface UrlDetailsDao {
	public UrlDetails getById(Long id, boolean includeTags) throws DataAccessException;
	public UrlDetails getByUrl(URI url, boolean persistent, boolean includeTags) throws DataAccessException;
	public UrlDetails add(URI url) throws DataAccessException;
}
