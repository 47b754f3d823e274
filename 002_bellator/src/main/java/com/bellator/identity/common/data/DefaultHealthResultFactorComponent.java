/*
 * Holds one component of a result factor: a name, an existing value as a string, and a collection
 * of level descriptors. JAXB writes the descriptors as a descriptors wrapper through
 * HealthResultLevelDescriptorAdapter. The copy constructor, which clone calls, builds a new list
 * of cloned descriptors, so the copy and its source share neither the list nor any descriptor.
 * equals and hashCode both use the name, existing value and descriptors, and any
 * HealthResultFactorComponent can compare equal.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.jaxb.adapters.HealthResultLevelDescriptorAdapter;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class DefaultHealthResultFactorComponent implements HealthResultFactorComponent {

    /** Creates a new instance of DefaultHealthResultFactorComponent */
    public DefaultHealthResultFactorComponent() {
    }

    /**
     * Creates a deep copy of another HealthResultFactorComponent
     *
     * @param hrfc the component to copy
     */
     public DefaultHealthResultFactorComponent(HealthResultFactorComponent hrfc) {
         setName(hrfc.getName());
         setExistingValue(hrfc.getExistingValue());
         if(hrfc.getLevelDescriptors() != null) {
             // The list is sized to the source count and filled in source iteration order, so the
             // copy keeps the source's order. A null source collection leaves the field null, not
             // empty.
             ArrayList<HealthResultLevelDescriptor> levels = new ArrayList<HealthResultLevelDescriptor>(hrfc.getLevelDescriptors().size());
             for(HealthResultLevelDescriptor hrld : hrfc.getLevelDescriptors()) {
                 // The cast narrows the declared return type of clone to
                 // HealthResultLevelDescriptor.
                 levels.add((HealthResultLevelDescriptor)hrld.clone());
             }

             setLevelDescriptors(levels);
         }
     }

    @Override
    public Object clone() {
        return new DefaultHealthResultFactorComponent(this);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(!(obj instanceof HealthResultFactorComponent)) {
            return false;
        }

        return ObjectUtil.equals(getName(), ((HealthResultFactorComponent)obj).getName())
                && ObjectUtil.equals(getExistingValue(), ((HealthResultFactorComponent)obj).getExistingValue())
                && ObjectUtil.equals(getLevelDescriptors(), ((HealthResultFactorComponent)obj).getLevelDescriptors());
    }

    @Override
    public String getExistingValue() {
        return existingValue;
    }

    @Override
    @XmlElementWrapper(name="descriptors")
    @XmlElement(name="descriptor")
    @XmlJavaTypeAdapter(HealthResultLevelDescriptorAdapter.class)
    public Collection<HealthResultLevelDescriptor> getLevelDescriptors() {
        return healthLevelDescriptors;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Null fields contribute 0, so a component whose fields are all null hashes to 0xe233d.
        return 0xe233d
                ^ (getName() != null ? getName().hashCode() : 0)
                ^ (getExistingValue() != null ? getExistingValue().hashCode() : 0)
                ^ (getLevelDescriptors() != null ? getLevelDescriptors().hashCode() : 0);
    }

    @Override
    public void setExistingValue(String existingValue) {
        this.existingValue = existingValue;
    }

    @Override
    public void setLevelDescriptors(Collection<HealthResultLevelDescriptor> healthLevelDescriptors) {
        this.healthLevelDescriptors = healthLevelDescriptors;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Descriptors print through the collection's own toString.
        return "DefaultHealthResultFactorComponent: name = "
                + getName() + ", existing value: "
                + getExistingValue() + ", level descriptors = "
                + getLevelDescriptors();
    }

    /**
     * The copy constructor sets this to its own list of clones, while setLevelDescriptors stores
     * whatever collection it is given.
     */
    private Collection<HealthResultLevelDescriptor> healthLevelDescriptors;
    private String existingValue;
    private String name;
}
