package com.bellator.identity.common.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper of an OPSWAT Vendor.
 */
@XmlType(name = "OpSwatVendorDefinitionType")
public class OpSwatVendorDefinition {

    /**
     * This list stays null until setProducts is called, which the parser does on the first Support
     * of this vendor.
     */
    private List<OpSwatProductDefinition> products;
    private String name;

    /**
     * Creates a new instance.
     */
    public OpSwatVendorDefinition() {
    }

    /**
     * Returns the name.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the products.
     *
     * @return the products.
     */
    @XmlElementWrapper(name = "products")
    @XmlElement(name = "product")
    public List<OpSwatProductDefinition> getProducts() {
        return products;
    }

    /**
     * Returns all products matching the name given.
     *
     * @param productName the name of the products to return.
     * @return all products matching the name given.
     */
    public Collection getProductsWithName(String productName) {
        // Returns null, not an empty collection, when no products were ever set. Callers must
        // check for null.
        if (products == null) {
            return null;
        } else {
            // The whole product count is used as an upper bound on the number of matches.
            Collection wantedProducts = new ArrayList(products.size());
            for (Iterator productIt = products.iterator(); productIt.hasNext();) {
                OpSwatProductDefinition prodDef = (OpSwatProductDefinition) productIt.next();
                // productName must not be null, because equals is called on it. Products whose
                // name is null never match.
                if (productName.equals(prodDef.getName())) {
                    // We found the product we're looking for!
                    wantedProducts.add(prodDef);
                }
            }
            return wantedProducts;
        }
    }

    /**
     * Returns the unique names of the products in this vendor definition
     *
     * @return the unique names of the products in this vendor.
     */
    public Collection<String> getUniqueProductNames() {
        // Returns null, not an empty set, when no products were ever set.
        if (products == null) {
            return null;
        } else {
            // The HashSet drops duplicate names and does not keep list order. For example,
            // products named A, B, A give {A, B}. A null name is kept as a single null entry.
            Set<String> hashSet = new HashSet<String>(products.size());
            for (Iterator productIt = products.iterator(); productIt.hasNext();) {
                hashSet.add(((OpSwatProductDefinition) productIt.next()).getName());
            }
            return hashSet;
        }
    }

    /**
     * Sets the vendor name.
     *
     * @param name the vendor name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the products supported by this vendor.
     *
     * @param products the products.
     */
    public void setProducts(List<OpSwatProductDefinition> products) {
        this.products = products;
    }

    public String toString() {
        StringBuffer stringBuff = new StringBuffer();
        stringBuff.append("OpSwatVendorDefinition:");
        stringBuff.append("  Name = ").append(getName()).append(",");
        stringBuff.append(" Products = ").append(getProducts());
        return stringBuff.toString();
    }
}
