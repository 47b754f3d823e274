/*
 * Gives a required health level property and four int levels from ANY at 0 up to HIGH at 3.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;

public interface HealthLevelAware extends Serializable {
    public static final int HEALTH_LEVEL_ANY    = 0;
    public static final int HEALTH_LEVEL_LOW    = 1;
    public static final int HEALTH_LEVEL_MEDIUM = 2;
    public static final int HEALTH_LEVEL_HIGH   = 3;

    
    public void setRequiredHealthLevel(int healthLevel);
    public int getRequiredHealthLevel();
}
