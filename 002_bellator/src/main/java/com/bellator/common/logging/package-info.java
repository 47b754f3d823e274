/**
 * Sets the XML namespace that JAXB uses for the types in this logging package.
 */
@XmlSchema(namespace = "http://www.vendor.example/common/logging")
package com.bellator.common.logging;

import javax.xml.bind.annotation.XmlSchema;
