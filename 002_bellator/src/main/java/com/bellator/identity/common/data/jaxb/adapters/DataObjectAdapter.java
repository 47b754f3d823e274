/*
 * Binds the DataObject interface to the AbstractDataObject class for JAXB; both directions return
 * the given object itself.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.AbstractDataObject;
import com.bellator.identity.common.data.DataObject;

import javax.xml.bind.annotation.adapters.XmlAdapter;

//Adapter concrete implementation of POJO interface
public class DataObjectAdapter extends XmlAdapter<AbstractDataObject, DataObject> {

	@Override
	public DataObject unmarshal(AbstractDataObject val) throws Exception {
		return val;
	}

	/**
	 * Succeeds only for DataObject values that extend AbstractDataObject.
	 */
	@Override
	public AbstractDataObject marshal(DataObject val) throws Exception {
		return (AbstractDataObject) val;
	}

}
