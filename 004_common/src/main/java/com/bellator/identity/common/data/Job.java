/*
 * Names a Scheduleable kind for jobs, adding no members of its own.
 */
package com.bellator.identity.common.data;

public interface Job extends Scheduleable {

}
