/*
 * Builds an OpSwatTableDefinition from SAX events while the OPSWAT table XML is parsed;
 * OpSwatTableDefinitionFactory registers a new handler for each parse and reads
 * getOpSwatTableDefinition afterwards. A Table start creates the result. Each Vendor start opens a
 * current vendor, its nested Support elements add products to it, and the Vendor end appends it to
 * the table. Elements are matched by qualified name only, and all other elements are ignored.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX content Handler for OPSWAT table definition XML document.
 */
class OpSwatTableDefinitionSaxContentHandler extends DefaultHandler {

    /**
     * Names are compared case-sensitively against qName and the attributes' qualified names.
     */
    private static final String TABLE_ELEMENT_NAME = "Table";
    private static final String TABLE_NAME_ATTRIBUTE_NAME = "Name";
    private static final String TABLE_VERSION_ATTRIBUTE_NAME = "SDKVersion";

    private static final String VENDOR_ELEMENT_NAME = "Vendor";
    private static final String VENDOR_NAME_ATTRIBUTE_NAME = "Vendor_Name";
    private static final String SDK_VENDOR_NAME_ATTRIBUTE_NAME = "SDK_Vendor_Name";

    private static final String SUPPORT_ELEMENT_NAME = "Support";
    private static final String PRODUCT_NAME_ATTRIBUTE_NAME = "Product_Name";
    private static final String PRODUCT_VERSION_ATTRIBUTE_NAME = "Product_Version";
    private static final String PRODUCT_VERSION_ALT_ATTRIBUTE_NAME = "Ver";

    /**
     * Product and Version win over Product_Name and Product_Version whenever StringUtil.defined
     * accepts them.
     */
    private static final String FW_PRODUCT_NAME_ATTRIBUTE_NAME = "Product";
    private static final String FW_PRODUCT_VERSION_ATTRIBUTE_NAME = "Version";

    /**
     * Null until a Table element starts; a later Table element would replace it.
     */
    private OpSwatTableDefinition opSwatTableDefinition = null;
    /**
     * Set only between a Vendor start and its end; Support elements depend on it.
     */
    private OpSwatVendorDefinition currentOpSwatVendorDefinition = null;

    /*
     * Constructs a new instance.
     */
    public OpSwatTableDefinitionSaxContentHandler() {
    }

    /*
     * @see DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (qName.equals(TABLE_ELEMENT_NAME)) {
            opSwatTableDefinition = new OpSwatTableDefinition();
            opSwatTableDefinition.setName(attributes.getValue(TABLE_NAME_ATTRIBUTE_NAME));
            opSwatTableDefinition.setVersion(attributes.getValue(TABLE_VERSION_ATTRIBUTE_NAME));
        } else if (qName.equals(VENDOR_ELEMENT_NAME)) {
            currentOpSwatVendorDefinition = new OpSwatVendorDefinition();
            // SDK_Vendor_Name wins whenever it is present, even alongside Vendor_Name; otherwise
            // Vendor_Name is used, which may itself be null.
            currentOpSwatVendorDefinition.setName(attributes.getValue(SDK_VENDOR_NAME_ATTRIBUTE_NAME) != null
                    ? attributes.getValue(SDK_VENDOR_NAME_ATTRIBUTE_NAME)
                    : attributes.getValue(VENDOR_NAME_ATTRIBUTE_NAME));
        } else if (qName.equals(SUPPORT_ELEMENT_NAME)) {
            OpSwatProductDefinition opSwatProductDefinition = new OpSwatProductDefinition();
            opSwatProductDefinition.setName(StringUtil.defined(attributes.getValue(FW_PRODUCT_NAME_ATTRIBUTE_NAME))
                    ? attributes.getValue(FW_PRODUCT_NAME_ATTRIBUTE_NAME) : attributes.getValue(PRODUCT_NAME_ATTRIBUTE_NAME));
            opSwatProductDefinition.setVersion(StringUtil.defined(attributes.getValue(FW_PRODUCT_VERSION_ATTRIBUTE_NAME))
                    ? attributes.getValue(FW_PRODUCT_VERSION_ATTRIBUTE_NAME) : attributes.getValue(PRODUCT_VERSION_ATTRIBUTE_NAME));

            // Ver is a third fallback for the version: a Support with Product_Name="X" and Ver="2"
            // and no Version or Product_Version gives name X, version 2.
            if (!StringUtil.defined(opSwatProductDefinition.getVersion()) && StringUtil.defined(attributes.getValue(PRODUCT_VERSION_ALT_ATTRIBUTE_NAME))) {
                opSwatProductDefinition.setVersion(attributes.getValue(PRODUCT_VERSION_ALT_ATTRIBUTE_NAME));
            }

            // A Support must sit inside a Vendor, since the product is added to the current
            // vendor; the list is created at the first Support, so a vendor with none keeps a null
            // list.
            List products = currentOpSwatVendorDefinition.getProducts();
            if (products == null) {
                products = new ArrayList();
                currentOpSwatVendorDefinition.setProducts(products);
            }
            products.add(opSwatProductDefinition);
        }
    }

    /*
     * @see DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // A Vendor end needs a Table started earlier; the vendor list is created here on first
        // use.
        if (qName.equals(VENDOR_ELEMENT_NAME)) {
            List vendors = opSwatTableDefinition.getVendors();
            if (vendors == null) {
                vendors = new ArrayList();
                opSwatTableDefinition.setVendors(vendors);
            }
            vendors.add(currentOpSwatVendorDefinition);
            // Cleared so that a Support appearing after this Vendor closes is not attached to it.
            currentOpSwatVendorDefinition = null;
        }
    }

    /**
     * Returns the parsed XML document.
     *
     * @return the parsed XML document.
     */
    public OpSwatTableDefinition getOpSwatTableDefinition() {
        // Null if the document had no Table element; read only after parsing has finished.
        return opSwatTableDefinition;
    }
}
