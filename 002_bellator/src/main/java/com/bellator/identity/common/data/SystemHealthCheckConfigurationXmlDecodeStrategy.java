package com.bellator.identity.common.data;

import org.w3c.dom.Document;

/**
 * Interface for the XML decode strategy for the system health data XMl
 * document.  This interface is used by the decoder to abstract away the
 * individual schema versions and the complexity of the SystemHealthCheckConfiguration
 * class.
 */
public interface SystemHealthCheckConfigurationXmlDecodeStrategy {
        
        /**
         * This method decodes the System Health Configuration
         * of an XML document
         *
         * @param doc The source document to decode.
         * @return The decoded SystemHealthCheckConfiguration data object.
         */
        public SystemHealthCheckConfiguration decodeXml (Document doc);
        
        /**
         * The <code>DataObjectFactory</code> to be used when creating
         * system health config related data objects.
         */
        public DataObjectFactory getDataObjectFactory();
        
        /**
         * This method stores the DataObjectFactory used for creating built-in
         * implementations of data objects to be used by this decoder.
         *
         * @param dataObjectFactory The dataObjectFactory.
         */
        public void setDataObjectFactory(DataObjectFactory dataObjectFactory);

}
