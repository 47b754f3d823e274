/*
 * Holds a health product's name, vendor and version strings, and requires a public clone.
 */
package com.bellator.identity.common.data;

public interface HealthProductDefinition {

    public Object clone();

    public String getName();

    public String getVendor();

    public String getVersion();

    public void setName(String name);

    public void setVendor(String vendor);

    public void setVersion(String version);

}
