package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.AppliancePasswords;
import com.bellator.identity.common.data.DefaultAppliancePasswords;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class AppliancePasswordsAdapter extends XmlAdapter<DefaultAppliancePasswords, AppliancePasswords> {

	@Override
	public AppliancePasswords unmarshal(DefaultAppliancePasswords val) throws Exception {
		return val;
	}

	/**
	 * Marshalling works only for DefaultAppliancePasswords objects; any other
	 * AppliancePasswords implementation fails here with ClassCastException.
	 */
	@Override
	public DefaultAppliancePasswords marshal(AppliancePasswords val) throws Exception {
		return (DefaultAppliancePasswords) val;
	}

}
