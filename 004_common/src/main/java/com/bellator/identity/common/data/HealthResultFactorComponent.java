/*
 * Describes one checked item in a factor: its name, the value found on the machine, and the level
 * descriptors it is judged against.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Collection;

public interface HealthResultFactorComponent extends Serializable, Cloneable {

    public Object clone();

    public String getExistingValue();

    public Collection<HealthResultLevelDescriptor> getLevelDescriptors();

    public String getName();

    public void setExistingValue(String existingValue);

    public void setLevelDescriptors(
            Collection<HealthResultLevelDescriptor> levelDescriptors);

    public void setName(String name);

}
