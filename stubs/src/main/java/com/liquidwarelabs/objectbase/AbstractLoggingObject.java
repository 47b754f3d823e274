// Stand-in for the outside vendor base class AbstractLoggingObject, whose library no registry
// serves: it gives its subclasses an SLF4J logger named after their class, which is all they use.
package com.liquidwarelabs.objectbase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoggingObject {

	private transient Logger log;

	protected AbstractLoggingObject() {
		super();
	}

	public Logger getLog() {
		if (log == null) {
			log = LoggerFactory.getLogger(getClass());
		}
		return log;
	}
}
