/*
 * Writes the response to a request into a PrintWriter that the caller supplies.
 */
package com.bellator.identity.imanager.backend.service;

import java.io.PrintWriter;

public interface RssService {

	public void respondToRequest(PrintWriter out);
}
