/*
 * Lets JAXB handle StorableJob fields through the DefaultStorableJob class by returning the same
 * object each way.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultStorableJob;
import com.bellator.identity.common.data.StorableJob;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StorableJobAdapter extends XmlAdapter<DefaultStorableJob, StorableJob> {

	@Override
	public StorableJob unmarshal(DefaultStorableJob val) throws Exception {
		return val;
	}

	@Override
	public DefaultStorableJob marshal(StorableJob val) throws Exception {
		// Other StorableJob implementations throw ClassCastException; null is returned as null.
		return (DefaultStorableJob) val;
	}

}
