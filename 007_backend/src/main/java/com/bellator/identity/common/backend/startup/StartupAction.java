/*
 * The contract for one startup step; doWait defaults to true, so actions run inline unless they
 * override it.
 */
package com.bellator.identity.common.backend.startup;

public interface StartupAction {
	public void onStartup() throws Exception;
	
	public default boolean doWait() {
		return true;
	}
}
