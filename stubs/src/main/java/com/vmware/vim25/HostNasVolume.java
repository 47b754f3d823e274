// Stand-in: replaces the vSphere Web Services SDK (vim25) data type HostNasVolume that no registry
// serves. Written from its callers (the vc2x reader and connection in 026_backend, and the stand-in
// vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostNasVolume {

	protected List<String> remoteHostNames;

	protected String remotePath;

	public List<String> getRemoteHostNames() {
		if (remoteHostNames == null) {
			remoteHostNames = new ArrayList<String>();
		}
		return remoteHostNames;
	}

	public String getRemotePath() {
		return remotePath;
	}
}
