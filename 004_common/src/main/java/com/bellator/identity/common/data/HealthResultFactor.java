/*
 * Describes one factor of a health result: an int type and a collection of components.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;
import java.util.Collection;

public interface HealthResultFactor extends Serializable, Cloneable {

    /**
     * Values for getType and setType, numbered 0 to 3 for anti-virus, anti-spyware, firewall and
     * patches.
     */
    public static final int TYPE_ANTIVIRUS   = 0;

    public static final int TYPE_ANTISPYWARE = 1;

    public static final int TYPE_FIREWALL    = 2;

    public static final int TYPE_PATCHES    = 3;

    public Object clone();

    public Collection<HealthResultFactorComponent> getComponents();

    public int getType();

    public void setComponents(
            Collection<HealthResultFactorComponent> components);

    public void setType(int type);
}
