/*
 * Turns health parameter XML, either as text or as a parsed DOM, into a
 * SystemHealthCheckConfiguration. The String overload parses with XMLUtil and hands off to the
 * Document overload. That overload checks the root name, reads the version, picks a strategy by
 * version, decodes, and stamps the version on the result. One version-1 strategy is created lazily
 * and cached in a static field shared by all instances. It takes the factory of whichever decoder
 * creates it, so setDataObjectFactory must run before the first decode.
 */
package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.XMLUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class SystemHealthCheckConfigurationXmlDecoder extends LoggingObject {
        
        /**
         * Shared by every decoder instance and stays null until the first document with version
         * 1.1 or below is decoded.
         */
        private static SystemHealthCheckConfigurationXmlDecodeStrategy V1_DECODE_STRATEGY = null;
        
        /**
         * Reaches the strategy only when this instance is the one that creates the cached
         * strategy.
         */
        private DataObjectFactory dataObjectFactory = null;
        
        public SystemHealthCheckConfigurationXmlDecoder(){
                
        }

        /**
         * This method decodes the System Health Configuration
         * of a document
         *
         * @param doc The source document to decode.
         * @return The decoded SystemHealthCheckConfiguration data object.
         */
        public SystemHealthCheckConfiguration decodeXml (Document doc) {
        
                // Check root element
                if (!SystemHealthCheckConfigurationXmlConstants.TNT_HEALTH_PARAMS_ELEMENT_NAME.equals(doc.getDocumentElement().getNodeName())) {
                        // For example, a document whose root is "HealthOptions" stops here before
                        // any version is read.
                        throw new IllegalArgumentException("Document does not appear to contain system health information");
                }

                // The version must be known first because it alone decides which strategy decodes
                // the rest.
                float schemaVersion = getSchemaVersion(doc);

                SystemHealthCheckConfigurationXmlDecodeStrategy decodeStrategy = getDecodeStrategyForSchemaVersion(schemaVersion);
                if (decodeStrategy == null) {
                        // Reached for versions above 1.1, such as 2.0, and for NaN, which fails
                        // every comparison.
                        throw new IllegalArgumentException("Not decode strategy found for schema version " + schemaVersion);
                }

                SystemHealthCheckConfiguration sysHealthConfig = decodeStrategy.decodeXml(doc);
                // Overwrites any version the strategy set with the parsed number, so "1.0" ends up
                // as 1.0f.
                sysHealthConfig.setVersion(schemaVersion);
                return sysHealthConfig;
        }
        
        /**
         * This method decodes the System Health Configuration
         * of a xml string containing the document
         *
         * @param xml xml string containing the document
         * @return The decoded SystemHealthCheckConfiguration data object.
         */
        public SystemHealthCheckConfiguration decodeXml (String xml) throws ParserConfigurationException, SAXException, IOException {
                
                // The guard avoids building a string that copies the whole document when debug
                // logging is off.
                if(isDebugEnabled()) {
                        debug("Decoding: " + xml);
                }

                // Parser exceptions propagate to the caller unchanged.
                return decodeXml(XMLUtil.parseDocument(xml));
        }
        
        /**
         * The <code>DataObjectFactory</code> to be used when creating
         * system health config related data objects.
         */
        public DataObjectFactory getDataObjectFactory() {
                return this.dataObjectFactory;
        }
        
        private synchronized SystemHealthCheckConfigurationXmlDecodeStrategy getDecodeStrategyForSchemaVersion(float schemaVersion) {
                SystemHealthCheckConfigurationXmlDecodeStrategy decodeStrategy = null;
                // Any lower value, including 0.5 or a negative number, also selects the version-1
                // strategy.
                if (schemaVersion <= SystemHealthCheckConfigurationXmlConstants.SCHEMA_VERSION_1_1) {
                        // After creation, later factory changes on any instance do not reach this
                        // cached strategy.
                        if (V1_DECODE_STRATEGY == null) {
                                V1_DECODE_STRATEGY = new SystemHealthCheckConfigurationXmlV1DecodeStrategy();
                                V1_DECODE_STRATEGY.setDataObjectFactory(this.dataObjectFactory);
                        }
                        decodeStrategy = V1_DECODE_STRATEGY;
                }
                return decodeStrategy;
        }
        
        private float getSchemaVersion(Document doc) {
                // If no version element exists, item(0) is null and this throws
                // NullPointerException. If its first child is not text, for example a comment, the
                // cast throws ClassCastException.
                String version = ((Text) doc.getDocumentElement().
                        getElementsByTagName(SystemHealthCheckConfigurationXmlConstants.TNT_HEALTH_PARAMS_VERSION_ELEMENT_NAME).item(0).getChildNodes().item(0)).getData();
                // Surrounding whitespace is trimmed, so " 1.1 " gives 1.1f, while text such as
                // "v1" throws NumberFormatException.
                return Float.parseFloat(version);
        }

        public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
		// Has effect on decoding only if called before the first version-1 document is decoded
		// anywhere in the process.
		this.dataObjectFactory = dataObjectFactory;
	}
}
