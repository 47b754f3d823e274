/*
 * Contract for copying the state of one object of type T into another.
 */
package com.bellator.identity.common.data;

public interface Copyable<T> {

	void copy(T source, T dest);

}
