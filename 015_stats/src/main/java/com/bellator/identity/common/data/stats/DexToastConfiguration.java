package com.bellator.identity.common.data.stats;

import com.bellator.identity.common.data.AbstractObject;

import java.io.Serializable;

/**
 * The configuration of one toast of a DexConfiguration. Copies made by the copy constructor or
 * clone() are independent of the source.
 */
public class DexToastConfiguration extends AbstractObject implements Cloneable, Serializable {

	public DexToastConfiguration() {
	}

	/**
	 * Copy constructor, used when a DexConfiguration copies its toasts.
	 */
	public DexToastConfiguration(final DexToastConfiguration toastConfiguration) {
	}

	@Override
	public DexToastConfiguration clone() {
		return new DexToastConfiguration(this);
	}
}
