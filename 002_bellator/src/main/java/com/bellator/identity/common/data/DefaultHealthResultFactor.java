/*
 * Represents one factor of a health result: an integer type plus a collection of factor
 * components. JAXB writes the components as a components wrapper of component elements through
 * HealthResultFactorComponentAdapter. clone goes through the copy constructor, which takes the
 * type from the source. equals and hashCode both use the type and the components, and equality
 * accepts any HealthResultFactor.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.jaxb.adapters.HealthResultFactorComponentAdapter;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class DefaultHealthResultFactor implements HealthResultFactor {

    /** Creates a new instance of DefaultHealthResultFactor */
    public DefaultHealthResultFactor() {
    }

    /**
     * Copies the type of another HealthResultFactor
     *
     * @param healthResultFactor the result factor to copy
     */
    public DefaultHealthResultFactor(HealthResultFactor healthResultFactor) {
        setType(healthResultFactor.getType());
        if(healthResultFactor.getComponents() != null) {
            ArrayList<HealthResultFactorComponent> newComponents = new ArrayList<HealthResultFactorComponent>(healthResultFactor.getComponents());

            for(HealthResultFactorComponent hrfc : healthResultFactor.getComponents()) {
                newComponents.add((HealthResultFactorComponent)hrfc.clone());
            }
        }
    }

    @Override
    public Object clone() {
        return new DefaultHealthResultFactor(this);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(!(obj instanceof HealthResultFactor)) {
            return false;
        }

        // Types must match exactly, and the two component collections are then compared through
        // ObjectUtil.equals.
        return getType() == ((HealthResultFactor)obj).getType()
                && ObjectUtil.equals(getComponents(), ((HealthResultFactor)obj).getComponents());
    }

    @Override
    @XmlElementWrapper(name="components")
    @XmlElement(name="component")
    @XmlJavaTypeAdapter(HealthResultFactorComponentAdapter.class)
    public Collection<HealthResultFactorComponent> getComponents() {
        return components;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * A factor of type 1 with no components hashes to 0x28ee1b ^ 1 = 0x28ee1a.
     */
    @Override
    public int hashCode() {
        return 0x28ee1b
                ^ getType()
                ^ (getComponents() != null ? getComponents().hashCode() : 0);
    }

    @Override
    public void setComponents(Collection<HealthResultFactorComponent> components) {
        this.components = components;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "DefaultHealthResultFactor: type = " + getType() + ", components = " + getComponents();
    }

    /**
     * Stored exactly as passed to setComponents, so the caller and this factor share the
     * collection.
     */
    private Collection<HealthResultFactorComponent> components;
    private int type;
}
