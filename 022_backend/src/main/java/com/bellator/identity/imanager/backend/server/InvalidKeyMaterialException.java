/*
 * Unchecked Spring data-integrity exception for rejected key material, carrying a message and
 * optionally its underlying cause.
 */
package com.bellator.identity.imanager.backend.server;

import org.springframework.dao.DataIntegrityViolationException;

public class InvalidKeyMaterialException extends DataIntegrityViolationException {
    public InvalidKeyMaterialException(String msg) {
        super(msg);
    }

    public InvalidKeyMaterialException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
