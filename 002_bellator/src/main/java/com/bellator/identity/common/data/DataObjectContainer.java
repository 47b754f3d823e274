package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.DataObjectAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A container used for encapsulating multiple {@link DataObject}s
 * concurrently. This is useful when wanting to pass multiple
 * objects in a single parameter, whilst maintaining individual
 * data object types and relationships.
 *
 */
@XmlType(name="DataObjectListType")
public class DataObjectContainer {

	/**
	 * Null until set. The list is held as given, not copied. In XML it is written inside a
	 * dataObjects wrapper, with each dataObject element passed through DataObjectAdapter.
	 */
	private List<DataObject> dataObjects;

	/**
	 * Constructs a new, empty container.
	 */
	public DataObjectContainer(){
		//do nothing
	}
	
	/**
	 * Constructs a new container with the given
	 * data objects.
	 * 
	 * @param dataObjects  The data objects.
	 */
	public DataObjectContainer(List<DataObject> dataObjects){
		setDataObjects(dataObjects);
	}
	
	/**
	 * Sets the data objects
	 * in the container.
	 * 
	 * @param trustedNetworks  The data objects.
	 */
	public void setDataObjects(List<DataObject> trustedNetworks) {
		// Stores the caller's list itself, and null is accepted.
		dataObjects = trustedNetworks;
	}

	/**
	 * Gets the data objects
	 * in the container.
	 * 
	 * @return  The data objects.
	 */
	@XmlElementWrapper(name="dataObjects")
	@XmlElement(name="dataObject")
	@XmlJavaTypeAdapter(DataObjectAdapter.class)
	public List<DataObject> getDataObjects() {
		return dataObjects;
	}
}
