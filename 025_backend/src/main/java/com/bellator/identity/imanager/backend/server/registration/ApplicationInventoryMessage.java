package com.bellator.identity.imanager.backend.server.registration;

/**
 * Message carrying the application inventory of a node.
 */

public class ApplicationInventoryMessage extends AbstractMessage {
	/**
	 * Adds no fields. Its own serialVersionUID fixes the serialized form of this class apart from
	 * its siblings.
	 */
	private static final long serialVersionUID = 7278876189746559103L;
}
