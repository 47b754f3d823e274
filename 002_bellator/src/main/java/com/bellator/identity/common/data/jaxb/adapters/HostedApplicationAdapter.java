package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultHostedApplication;
import com.bellator.identity.common.data.HostedApplication;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds HostedApplication to DefaultHostedApplication for JAXB. The same instance is returned both ways.
 */
public class HostedApplicationAdapter
	extends XmlAdapter<DefaultHostedApplication, HostedApplication> {

	@Override
	public HostedApplication unmarshal(DefaultHostedApplication val) throws Exception {
		return val;
	}

	@Override
	public DefaultHostedApplication marshal(HostedApplication val) throws Exception {
		// Other HostedApplication implementations throw ClassCastException; null passes through.
		return (DefaultHostedApplication) val;
	}

}
