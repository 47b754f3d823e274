/*
 * Supplies default behaviour for parse state handlers: both callbacks return the current state
 * unchanged, so a subclass overrides only the events it cares about and every other element leaves
 * the state as it was. The variants that take an UpdateRequestXmlHandler drop that argument and
 * forward to the plain variants, so overriding the plain ones is enough to cover both call forms.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.liquidwarelabs.objectbase.AbstractLoggingObject;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.UpdateRequestXmlHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseStateHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Package-private, so it serves as the shared base for the handlers in this package only.
 */
abstract class AbstractXmlParseStateHandler extends AbstractLoggingObject implements XmlParseStateHandler {
  @Override
  public XmlParseState startElement(ParseConfiguration parseConfiguration, XmlParseState currentState, SummaryReport currentReport, String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    // Returning the input state means a start tag causes no transition and is otherwise ignored.
    return currentState;
  }

  @Override
  public XmlParseState endElement(ParseConfiguration parseConfiguration, XmlParseState currentState, SummaryReport currentReport, String uri, String localName, String qName,
      String elementValue) throws SAXException {
    // Same no-op default for end tags; handlers that read values override this.
    return currentState;
  }

  /**
   * Handlers that do not use the update request handler answer as in the form without it.
   */
  @Override
  public XmlParseState startElement(UpdateRequestXmlHandler updateHandler, ParseConfiguration parseConfiguration, XmlParseState currentState,
      SummaryReport currentReport, String uri, String localName, String qName, Attributes attributes) throws SAXException {
    return startElement(parseConfiguration, currentState, currentReport, uri, localName, qName, attributes);
  }

  @Override
  public XmlParseState endElement(UpdateRequestXmlHandler updateHandler, ParseConfiguration parseConfiguration, XmlParseState currentState,
      SummaryReport currentReport, String uri, String localName, String qName, String elementValue) throws SAXException {
    // Delegation means a subclass overriding the plain endElement is also reached through this
    // form.
    return endElement(parseConfiguration, currentState, currentReport, uri, localName, qName, elementValue);
  }
}
