package com.bellator.identity.common.data;

import org.apache.commons.collections.Transformer;

/**
 * A transformer that resets the ID of the {@link DataObject}s supplied
 * to zero.
 */
public class DataObjectResetTransformer implements Transformer{

	/**
	 * The constructor is protected rather than private, so subclasses can still be made.
	 */
	private static final Transformer THE_INSTANCE = new DataObjectResetTransformer();

	/**
	 * Constructs a new transformer.
	 */
	protected DataObjectResetTransformer(){
		//do nothing
	}

	@Override
	public Object transform(Object input){
		((DataObject) input).setId(0);
		// Changes the input in place and returns the same object. Apply it to copies if the
		// originals must keep their ids.
		return input;
	}

	/**
	 * Gets a singleton instance of this transformer.
	 * 
	 * @return  The transformer instance.
	 */
	public static Transformer getInstance(){
		return THE_INSTANCE;
	}
}
