/*
 * Runs each configured startup action in the collection's iteration order. An action that asks to
 * wait runs inline on the calling thread, and so does every action when no executor is set. An
 * exception from an inline action ends startUp and skips the later actions. Other actions go to
 * the executor, where a failure is only logged as a warning.
 */
package com.bellator.identity.common.backend.startup;

import com.bellator.common.logging.LoggingObject;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

public class Startup extends LoggingObject {
	
	private Collection<StartupAction> startupActions;
	private ExecutorService executorService;

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public Collection<StartupAction> getStartupActions() {
		return startupActions;
	}

	public void setStartupActions(Collection<StartupAction> startupActions) {
		this.startupActions = startupActions;
	}

	public void startUp() throws Exception {
		// A null collection means there is nothing to run.
		if(this.getStartupActions() != null) {
			for(final StartupAction startupAction : this.getStartupActions()) {
				if(this.isDebugEnabled()) {
					this.debug("Executing startup action: " + startupAction);
				}
				if(startupAction.doWait() || this.getExecutorService() == null) {
					startupAction.onStartup();
				} else {
					this.getExecutorService().submit(new Runnable() {
						public void run() {
							try {
								startupAction.onStartup();
							} catch(Exception e) {
								Startup.this.warn("Startup action " + startupAction.getClass().getSimpleName() + " failed",e);
							}
						}
					});
				}
			}
		}
	}

}
