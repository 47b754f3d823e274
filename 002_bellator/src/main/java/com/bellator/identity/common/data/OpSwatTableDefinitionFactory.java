package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A factory providing a mechanism to build an {@link OpSwatTableDefinition} instance
 */
public class OpSwatTableDefinitionFactory extends LoggingObject {

    /**
     * The singleton is created eagerly and holds no parsing state. Each call builds its own reader
     * and handler, so concurrent calls share nothing.
     */
    private static final OpSwatTableDefinitionFactory THE_INSTANCE = new OpSwatTableDefinitionFactory();

    /*
     * Constructs a new instance.
     */
    private OpSwatTableDefinitionFactory() {}

    /**
     * Creates an instance of {@link OpSwatTableDefinition} from an XML document.
     *
     * @param opSwatTableDefinitionStream the input stream of an OPSWAT XML document
     * @return an instance of {@link OpSwatTableDefinition}
     * @throws IOException  if an I/O error occurs
     * @throws SAXException if there is a parsing error
     */
    public OpSwatTableDefinition createTableDefinition(final InputStream opSwatTableDefinitionStream)
            throws IOException, SAXException {
        // A null stream is rejected up front with IllegalArgumentException, before any parser is
        // created.
        if (opSwatTableDefinitionStream == null) {
            throw new IllegalArgumentException("InputStream must be defined");
        }

        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        // external entities are not resolved
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // Both entity features are turned off. Disabling only the general one would still leave
        // external parameter entities resolvable.
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        OpSwatTableDefinitionSaxContentHandler handler = new OpSwatTableDefinitionSaxContentHandler();
        xmlReader.setContentHandler(handler);
        // The parse runs to completion here, so the handler's result is final once this returns.
        // Any SAXException or IOException propagates to the caller.
        xmlReader.parse(new InputSource(opSwatTableDefinitionStream));

        // This is null when the document contains no Table element.
        return handler.getOpSwatTableDefinition();
    }

    /**
     * Returns a singleton object.
     *
     * @return a singleton object.
     */
    public static final OpSwatTableDefinitionFactory getInstance() {
        return THE_INSTANCE;
    }
}
