package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Decodes the health check result XML.
 *
 */
public class HealthCheckResultXmlDecoder
    extends LoggingObject
{
  /**
   * Used to create new health result objects.
   */
  private DataObjectFactory dataObjectFactory = null;

  /**
   * Decodes the result of the health check.
   */
  public HealthCheckResult decodeXml(String theXml)
      throws SAXException, IOException
  {
    // Null or empty input returns null without parsing.
    HealthCheckResult result = null;

    if (StringUtil.defined(theXml))
    {
      // The factory must be set before decoding. It creates the result and every nested object.
      result = dataObjectFactory.createHealthCheckResult();

      // External general and parameter entities are switched off before the parse starts.
      XMLReader reader = XMLReaderFactory.createXMLReader();
      // Do not resolve external entities in the incoming XML
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // A fresh handler is created for each call because the handler keeps per-parse state.
      reader.setContentHandler(new HealthCheckResultContentHandler(result,
          dataObjectFactory));
      reader.parse(new InputSource(new StringReader(theXml)));
    }

    return result;
  }

  public DataObjectFactory getDataObjectFactory()
  {
    return dataObjectFactory;
  }

  public void setDataObjectFactory(DataObjectFactory dataObjectFactory)
  {
    this.dataObjectFactory = dataObjectFactory;
  }
}
