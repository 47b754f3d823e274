/*
 * A SAX handler that checks the root element and its version attribute, then forwards every later
 * start, end and character event to a handler for that version. Until the delegate exists,
 * character and end events are dropped, and the first start event must be the root element. The
 * delegate is created on that first start event and is handed the same event, so it reads the root
 * attributes itself. The HealthCheckResult and factory given to the constructor are filled and
 * used by the delegate, not by this class.
 */
package com.bellator.identity.common.data;

import static com.bellator.identity.common.data.HealthCheckResultXmlConstants.*;

import com.bellator.common.util.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The content handler for the health check result sax parse. This class
 * delgates off to the correct content handler for all XML file versions.
 *
 */
public class HealthCheckResultContentHandler
    extends DefaultHandler
{
  /**
   * The content handler delegate for the current XML version.
   */
  private ContentHandler versionContentHandler;

  /**
   * Held only so it can be passed to the version handler when the root element arrives.
   */
  private DataObjectFactory dataObjectFactory;

  private HealthCheckResult healthCheckResult;

  public HealthCheckResultContentHandler(HealthCheckResult healthCheckResult,
                                         DataObjectFactory dataObjectFactory)
  {
    this.healthCheckResult = healthCheckResult;
    this.dataObjectFactory = dataObjectFactory;
  }

  @Override
  public void characters(
      char[] theCharacters, int theStart, int theLength)
      throws SAXException
  {
    // Text before the root element has no delegate to receive it and is ignored.
    if (versionContentHandler != null)
    {
      versionContentHandler.characters(theCharacters, theStart, theLength);
    }
  }

  @Override
  public void endElement(String theURI,
      String theLocalName,
      String theQualifiedName) throws SAXException
  {
    if (versionContentHandler != null)
    {
      versionContentHandler.endElement(theURI,
                                       theLocalName,
                                       theQualifiedName);
    }

  }

  @Override
  public void startElement(String theURI,
      String theLocalName,
      String theQualifiedName,
      Attributes theAttributes) throws SAXException
  {
    // Let the content handler process
    if (versionContentHandler != null)
    {
      versionContentHandler.startElement(theURI,
                                         theLocalName,
                                         theQualifiedName,
                                         theAttributes);
      return;
    }

    // Matches on the local name, not the qualified name, so a namespace prefix on the root does
    // not affect the check.
    if (!theLocalName.equals(HEALTH_RESULT_ELEMENT_NAME))
    {
      throw new SAXNotRecognizedException("Invalid root element: " +
                                          theLocalName);
    }

    // The only permissible version currently is version 1.0
    if (!StringUtil.defined(theAttributes.getValue(HEALTH_RESULT_VERSION_ATTRIBUTE_NAME)))
    {
      throw new SAXException("Missing version attribute for element " +
                             HEALTH_RESULT_ELEMENT_NAME);
    }

    // A non-numeric value makes parseFloat throw NumberFormatException rather than SAXException;
    // "1", "1.0" and "1.00" all parse to 1.0 and are accepted.
    float version = Float.parseFloat(theAttributes.getValue(
        HEALTH_RESULT_VERSION_ATTRIBUTE_NAME));
    if (version == 1.0)
    {
      // Created once; every later event, including any nested element with the root's name, goes
      // to this delegate.
      versionContentHandler = new HealthCheckResultV1ContentHandler(
        healthCheckResult, dataObjectFactory);

      // let the content handler process the start event
      versionContentHandler.startElement(theURI,
                                         theLocalName,
                                         theQualifiedName,
                                         theAttributes);
    }
    else
    {
      throw new SAXException("Unsupported verson: " + version);
    }
  }
}
