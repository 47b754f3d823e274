package com.bellator.identity.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Holder for a list of {@link BrandedDriver} objects, for wrapping these lists in a JSON or XML response entity.
 *
 * @see BrandedDriver
 */
@XmlType(name = "BrandedDriverListType")
public class BrandedDriverContainer {

    /**
     * The list is held by reference, not copied.
     */
    private List<BrandedDriver> brandedDrivers;

    /**
     * JAXB needs this no-argument constructor.
     */
    public BrandedDriverContainer() {
    }

    public BrandedDriverContainer(List<BrandedDriver> brandedDrivers) {
        this.setBrandedDrivers(brandedDrivers);
    }

    public void setBrandedDrivers(List<BrandedDriver> brandedDrivers) {
        this.brandedDrivers = brandedDrivers;
    }

    /**
     * A null list writes no wrapper element. Each driver's File fields are XmlTransient, so they
     * never appear in the output.
     */
    @XmlElementWrapper(name = "brandedDrivers")
    @XmlElement(name = "brandedDriver")
    public List<BrandedDriver> getBrandedDrivers() {
        return brandedDrivers;
    }
}
