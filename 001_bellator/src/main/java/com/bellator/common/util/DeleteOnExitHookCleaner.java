package com.bellator.common.util;

import com.bellator.common.logging.LoggingObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;

/**
 * Removes from the JVM's delete-on-exit list (java.io.DeleteOnExitHook) the files that no longer
 * exist, so a long-running process that marks many temporary files with File.deleteOnExit does not
 * keep their names for ever. Reaching the list needs the java.io package opened to this code
 * (--add-opens java.base/java.io=ALL-UNNAMED on Java 9 and later); without it each run only logs
 * that it cannot clean.
 */
public class DeleteOnExitHookCleaner extends LoggingObject implements Runnable {

	private static final String HOOK_CLASS_NAME = "java.io.DeleteOnExitHook";

	public DeleteOnExitHookCleaner() {
		super();
	}

	@SuppressWarnings("rawtypes")
	public void run() {
		try {
			Class<?> hookClass = Class.forName(HOOK_CLASS_NAME);
			Field filesField = hookClass.getDeclaredField("files");
			filesField.setAccessible(true);
			int removed = 0;
			synchronized (hookClass) {
				Collection files = (Collection) filesField.get(null);
				if (files == null) {
					// the JVM is already running the hook
					return;
				}
				for (Iterator it = files.iterator(); it.hasNext();) {
					if (!new File((String) it.next()).exists()) {
						it.remove();
						removed++;
					}
				}
			}
			if (isDebugEnabled()) {
				debug("Removed " + removed + " deleted files from the delete-on-exit list");
			}
		} catch (Exception e) {
			warn("Cannot clean the delete-on-exit list: " + e);
		} catch (LinkageError e) {
			warn("Cannot clean the delete-on-exit list: " + e);
		}
	}
}
