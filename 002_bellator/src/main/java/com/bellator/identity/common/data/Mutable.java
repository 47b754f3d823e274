package com.bellator.identity.common.data;

/**
 * An object whose values can be replaced by those of another object of the same kind.
 *
 * @param <T> the type values are copied from
 */
public interface Mutable<T> {

	void setValues(T src);
}
