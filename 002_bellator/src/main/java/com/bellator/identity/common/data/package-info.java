/**
 * Sets the XML namespace JAXB applies to every type in this package.
 */
@XmlSchema(namespace = "http://www.bellator.com/identity/common/data")
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlSchema;
