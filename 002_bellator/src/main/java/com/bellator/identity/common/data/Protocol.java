package com.bellator.identity.common.data;

/**
 * A network protocol, named and described, at a network layer.
 */
public interface Protocol extends SoftDeletableDataObject {

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	int getLayer();

	void setLayer(int layer);

	boolean isEnabledByDefault();

	void setEnabledByDefault(boolean enabledByDefault);
}
