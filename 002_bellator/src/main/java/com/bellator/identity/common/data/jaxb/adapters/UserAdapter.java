/*
 * Lets JAXB bind User-typed fields through the DefaultUser class, passing the object through
 * unchanged.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultUser;
import com.bellator.identity.common.data.User;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class UserAdapter
	extends XmlAdapter<DefaultUser, User> {

	@Override
	public User unmarshal(DefaultUser val) throws Exception {
		return val;
	}

	@Override
	public DefaultUser marshal(User val) throws Exception {
		// A User that is not a DefaultUser throws ClassCastException; null is allowed.
		return (DefaultUser) val;
	}

}
