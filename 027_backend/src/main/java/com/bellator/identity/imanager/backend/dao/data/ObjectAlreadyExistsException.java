package com.bellator.identity.imanager.backend.dao.data;

import org.springframework.dao.DataIntegrityViolationException;

/**
 * Thrown when saving an object that would duplicate one already stored.
 */
public class ObjectAlreadyExistsException extends DataIntegrityViolationException {

	private static final long serialVersionUID = -2392437712006233867L;

	public ObjectAlreadyExistsException(String msg) {
		super(msg);
	}
}
