/**
 * Gives JAXB-mapped types in this package a shared default XML namespace.
 */
@XmlSchema(namespace = "http://www.vendor.example/common/net")
package com.bellator.common.net;

import javax.xml.bind.annotation.XmlSchema;
