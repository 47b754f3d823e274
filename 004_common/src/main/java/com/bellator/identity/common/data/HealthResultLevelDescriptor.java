/*
 * Pairs a health level with the value expected at that level and whether the check passed.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;

public interface HealthResultLevelDescriptor extends Cloneable, Serializable {

    public Object clone();

    public String getExpectedValue();

    public int getLevel();

    public boolean isPassed();

    public void setExpectedValue(String expectedValue);

    public void setLevel(int level);

    public void setPassed(boolean passed);

}
