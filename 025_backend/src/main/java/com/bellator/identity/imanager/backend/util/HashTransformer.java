/*
 * Turns any non-null object into its SecurityUtil.digest string; null input yields null.
 */
package com.bellator.identity.imanager.backend.util;

import com.liquidwarelabs.objectbase.AbstractLoggingObject;
import com.bellator.common.io.ByteArraySerializableStringAdapter;
import com.bellator.common.security.SecurityUtil;

import org.apache.commons.collections.Transformer;

/**
 * Convenience transformer that will perform hash on string objects
 * 
 */
public class HashTransformer extends AbstractLoggingObject implements Transformer {


	/**
	 * {@inheritDoc}
	 */
	public Object transform(Object o) {
		
		String result = null;
		if (o != null) {
			byte[] bytes = null;
			if (o instanceof ByteArraySerializableStringAdapter) {
				bytes = ((ByteArraySerializableStringAdapter)o).getBytes();
			}
			// Adapters are digested from their bytes in the platform default charset; other
			// objects, or adapters whose getBytes() is null, use toString().
			result = SecurityUtil.digest(bytes != null ? new String(bytes) : o.toString());		
		}
		return result;
	}

	
}
