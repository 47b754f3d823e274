/*
 * Lets the Axis SOAP transport open its HTTPS sockets with the factory returned by
 * StaticDelegateSSLSocketFactory.getDefault() instead of the JSSE default.
 */
package com.bellator.identity.imanager.backend.dao.vms.vmware.vc2x;

import com.bellator.common.net.StaticDelegateSSLSocketFactory;

import java.io.IOException;
import java.util.Hashtable;

import javax.net.ssl.SSLSocketFactory;

import org.apache.axis.components.net.JSSESocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticDelegateSecureSocketFactory extends JSSESocketFactory {

	private static final Logger LOG = LoggerFactory.getLogger(StaticDelegateSecureSocketFactory.class);
	
	public StaticDelegateSecureSocketFactory(Hashtable attributes) {
		super(attributes);
	}

	/**
	 * Replaces the superclass setup; the cast throws ClassCastException if getDefault() returns
	 * something that is not an SSLSocketFactory.
	 */
	@Override
    protected void initFactory() throws IOException {
        sslFactory = (SSLSocketFactory) StaticDelegateSSLSocketFactory.getDefault();
    }
}
