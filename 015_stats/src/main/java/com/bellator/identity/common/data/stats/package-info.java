/**
 * Puts the XML-mapped types of this package in a single shared namespace.
 */
@XmlSchema(namespace = "http://www.bellator.com/identity/common/data/stats")
package com.bellator.identity.common.data.stats;

import javax.xml.bind.annotation.XmlSchema;
