/*
 * Groups level descriptors under an int type to summarize one kind of health result.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Collection;

public interface HealthResultSummary extends Cloneable, Serializable {
    public int getType();

    public void setType(int type);

    public Collection<HealthResultLevelDescriptor> getLevelDescriptors();

    public void setLevelDescriptors(
            Collection<HealthResultLevelDescriptor> levelDescriptors);
}
