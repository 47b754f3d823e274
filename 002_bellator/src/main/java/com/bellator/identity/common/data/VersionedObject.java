package com.bellator.identity.common.data;

/**
 * An object that carries a version which changes with every stored update.
 */
public interface VersionedObject {

	Integer getVersion();

	void setVersion(Integer version);
}
