/*
 * Describes a product by name, vendor and version strings. The copy constructor, which clone uses,
 * copies the three references, and that is a full copy because Java strings are immutable. equals
 * compares all three through ObjectUtil.equals against any HealthProductDefinition, and hashCode
 * mixes in the same three fields.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="HealthProductDefinitionType")
public class DefaultHealthProductDefinition implements HealthProductDefinition {
    /** Creates a new instance of DefaultHealthProductDefinition */
    public DefaultHealthProductDefinition() {}

    /**
     * Creates a deep copy  of another HealthProductDefinition
     *
     * @param productDefinition the product definition to copy
     */
    public DefaultHealthProductDefinition(HealthProductDefinition productDefinition) {
        setName(productDefinition.getName());
        setVendor(productDefinition.getVendor());
        setVersion(productDefinition.getVersion());
    }

    @Override
    public Object clone() {
        return new DefaultHealthProductDefinition(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Prints vendor first, then name, then version.
        return "Vendor = " + vendor +
                 ", Name = "  + name +
                 ". Version = " + version;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(!(obj instanceof HealthProductDefinition)) {
            return false;
        }

        return ObjectUtil.equals(getName(), ((HealthProductDefinition)obj).getName())
                && ObjectUtil.equals(getVendor(), ((HealthProductDefinition)obj).getVendor())
                && ObjectUtil.equals(getVersion(), ((HealthProductDefinition)obj).getVersion());
    }

    /**
     * Each field adds its String hash only when StringUtil.defined accepts it and adds 0
     * otherwise. If all three are rejected, the result is the constant 0x1810f17.
     */
    @Override
    public int hashCode() {
        return 0x1810f17
                 ^ (StringUtil.defined(getName()) ? getName().hashCode() : 0)
                 ^ (StringUtil.defined(getVendor()) ? getVendor().hashCode() : 0)
                 ^ (StringUtil.defined(getVersion()) ? getVersion().hashCode() : 0);
    }

    private String name;
    private String vendor;
    private String version;
}
