package com.bellator.identity.imanager.backend.server.registration.util.xml;

import com.bellator.identity.common.data.stats.SummaryReport;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Interface definition for state handlers invoked during SAX parsing.
 *
 */
public interface XmlParseStateHandler {

	/**
	 * Handles a start element during SAX parsing.
	 * </br>
	 * <h3>Note</h3> The method parameters must match the definition in 
	 * {@link org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)}
	 * 
	 * @param parseConfig a parse configuration instance
	 * @param currentParseState the current SAX parser state
	 * @param currentReport the current report
	 * @param uri the namespace URI, as defined in {@link org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)}
	 * @param localName the local name, as defined in {@link org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)}
	 * @param qName the qualified name, as defined in {@link org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)}
	 * @param attributes the attributes, as defined in {@link org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)}
	 * @return a state to use for next processing
	 * @throws SAXException on issues with processing
	 */
	XmlParseState startElement(ParseConfiguration parseConfig, XmlParseState currentParseState, SummaryReport currentReport, String uri, String localName, 
		String qName, Attributes attributes) throws SAXException;
	
	/**
	 * Handles an end element during SAX parsing.
	 * </br>
	 * <h3>Note</h3> The method parameters must match the definition in 
	 * {@link org.xml.sax.ContentHandler#endElement(String, String, String)}
	 * 
	 * @param parseConfig a parse configuration instance
	 * @param currentParseState the current SAX parser state
	 * @param currentReport the current report
	 * @param uri the namespace URI, as defined in {@link org.xml.sax.ContentHandler#endElement(String, String, String)}
	 * @param localName the local name, as defined in {@link org.xml.sax.ContentHandler#endElement(String, String, String)}
	 * @param qName the qualified name, as defined in {@link org.xml.sax.ContentHandler#endElement(String, String, String)}
	 * @param currentElemValue the current element value
	 * @return a state to use for next processing
	 * @throws SAXException on issues with processing
	 */
	XmlParseState endElement(ParseConfiguration parseConfig, XmlParseState currentParseState, SummaryReport currentReport, String uri, String localName,
		String qName, String currentElemValue) throws SAXException;
	
	/**
	 * Handles a start element during SAX parsing, with the update request handler that drives the
	 * parse, for handlers that set values on that handler.
	 * 
	 * @param updateHandler the update request handler running the parse
	 * @see #startElement(ParseConfiguration, XmlParseState, SummaryReport, String, String, String, Attributes)
	 */
	XmlParseState startElement(UpdateRequestXmlHandler updateHandler, ParseConfiguration parseConfig, XmlParseState currentParseState,
		SummaryReport currentReport, String uri, String localName, String qName, Attributes attributes) throws SAXException;
	
	/**
	 * Handles an end element during SAX parsing, with the update request handler that drives the
	 * parse, for handlers that set values on that handler.
	 * 
	 * @param updateHandler the update request handler running the parse
	 * @see #endElement(ParseConfiguration, XmlParseState, SummaryReport, String, String, String, String)
	 */
	XmlParseState endElement(UpdateRequestXmlHandler updateHandler, ParseConfiguration parseConfig, XmlParseState currentParseState,
		SummaryReport currentReport, String uri, String localName, String qName, String currentElemValue) throws SAXException;
	
}
