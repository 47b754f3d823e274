package com.bellator.identity.common.data;

import org.apache.commons.collections.Transformer;

/**
 * A transformer that extracts the IDs from the {@link DataObject}s supplied.
 */
public class DataObjectIdTransformer implements Transformer{

	/**
	 * The transformer holds no state, so one shared instance serves all callers. The private
	 * constructor prevents others.
	 */
	private static final Transformer THE_INSTANCE = new DataObjectIdTransformer();

	/**
	 * Constructs a new, singleton transformer.
	 */
	private DataObjectIdTransformer(){
		//do nothing
	}

	@Override
	public Object transform(Object input){
		// A non-DataObject input throws ClassCastException, and null throws NullPointerException.
		return ((DataObject) input).getId();
	}
	
	/**
	 * Gets a singleton instance of this transformer.
	 * 
	 * @return  The transformer instance.
	 */
	public static final Transformer getInstance(){
		return THE_INSTANCE;
	}
}
