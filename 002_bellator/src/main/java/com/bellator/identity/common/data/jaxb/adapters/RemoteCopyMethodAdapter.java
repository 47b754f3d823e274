package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultRemoteCopyMethod;
import com.bellator.identity.common.data.RemoteCopyMethod;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds RemoteCopyMethod to DefaultRemoteCopyMethod for JAXB. The same instance is returned both ways.
 */
public class RemoteCopyMethodAdapter
	extends XmlAdapter<DefaultRemoteCopyMethod, RemoteCopyMethod> {

	@Override
	public RemoteCopyMethod unmarshal(DefaultRemoteCopyMethod val) throws Exception {
		return val;
	}

	@Override
	public DefaultRemoteCopyMethod marshal(RemoteCopyMethod val) throws Exception {
		// Other RemoteCopyMethod implementations throw ClassCastException; null passes through.
		return (DefaultRemoteCopyMethod) val;
	}

}
