/*
 * Turns a HealthCheckResult into the version 1.0 XML that the V1 handler reads. toXml builds a DOM
 * rooted at the result element and sets its version, time and level attributes. It then appends
 * one HealthSummary per summary, followed by one HealthFactor per factor, each with its nested
 * components and Level elements. Integer types and levels are turned back into string codes by
 * switches that mirror the parser's mappings. Null collections are skipped, while an unknown code
 * or a DOM or transformer failure raises IllegalArgumentException.
 */
package com.bellator.identity.common.data;

import static com.bellator.identity.common.data.HealthCheckResultXmlConstants.*;

import com.bellator.common.io.XmlSerializable;
import com.bellator.common.util.DateUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.XMLUtil;

import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML serializable wrapper for a health result.
 *
 */
public class HealthCheckResultXmlSerializableAdapter
    implements XmlSerializable
{

  /**
   * The version of the health check XML we send back.
   */
  private static final float VERSION = 1.0F;


  /**
   * Kept by reference and read on every toXml call, so changes made to the result later appear in
   * later output.
   */
  private HealthCheckResult result;

  public HealthCheckResultXmlSerializableAdapter(HealthCheckResult theResult)
  {
    result = theResult;
  }

  /**
   * Summaries are appended before factors, so that is their order in the document.
   */
  public String toXml()
  {
    String xml;

    try
    {
      Document doc = XMLUtil.createDocument(HEALTH_RESULT_ELEMENT_NAME);

      initRootElement(doc.getDocumentElement());
      appendHealthSummaries(doc.getDocumentElement());
      appendHealthFactors(doc.getDocumentElement());

      xml = XMLUtil.toString(doc);
    }
    catch (ParserConfigurationException pce)
    {
      // Checked parser and transformer failures are wrapped in unchecked exceptions so that toXml
      // declares no checked exceptions.
      throw new IllegalArgumentException("Error converting health result to " +
          "XML", pce);
    }
    catch (TransformerException te)
    {
      throw new IllegalArgumentException("Error converting health result to " +
          "XML", te);
    }

    return xml;
  }

  private void initRootElement(Element root)
  {
    // Float.toString(1.0F) gives "1.0", which the reading handler parses back to 1.0 and accepts.
    root.setAttribute(HEALTH_RESULT_VERSION_ATTRIBUTE_NAME,
                      Float.toString(VERSION));
    // Written as an XSD dateTime, the form the V1 handler reads with parseXsdDateTimeType.
    root.setAttribute(HEALTH_RESULT_V1_TIME_ATTRIBUTE_NAME,
                      DateUtil.toXsdDateTimeType(result.getResultTime()));
    root.setAttribute(HEALTH_RESULT_V1_LEVEL_ATTRIBUTE_NAME,
                      getLevelName(result.getHealthLevel()));
  }

  /**
   * The reverse of the parser's mapping: 0 gives AV, 1 AS, 2 FW and 3 UP; any other code throws.
   */
  private String getTypeName(int theType)
  {
    String typeName = null;
    switch (theType)
    {
      case 0:
        typeName = HEALTH_FACTOR_V1_TYPE_ANTIVIRUS_VALUE;
        break;
      case 1:
        typeName = HEALTH_FACTOR_V1_TYPE_ANTISPYWARE_VALUE;
        break;
      case 2:
        typeName = HEALTH_FACTOR_V1_TYPE_FIREWALL_VALUE;
        break;
      case 3:
        typeName = HEALTH_FACTOR_V1_TYPE_PATCHES_VALUE;
        break;
      default:
        throw new IllegalArgumentException("Unknown type: " + theType);
    }

    return typeName;
  }

  /**
   * For example, 1 gives LOW, 2 MEDIUM and 3 HIGH; any other level, 0 included, throws.
   */
  private String getLevelName(int theLevel)
  {
    String levelName = null;
    switch (theLevel)
    {
      case 1:
        levelName = HEALTH_RESULT_LEVEL_LOW_VALUE;
        break;
      case 2:
        levelName = HEALTH_RESULT_LEVEL_MEDIUM_VALUE;
        break;
      case 3:
        levelName = HEALTH_RESULT_LEVEL_HIGH_VALUE;
        break;
      default:
        throw new IllegalArgumentException("Unknown level: " + theLevel);
    }

    return levelName;
  }

  private String getResult(boolean thePassed)
  {
    return (thePassed ?
        HealthCheckResultXmlConstants.HEALTH_RESULT_LEVEL_V1_PASSED
        : HealthCheckResultXmlConstants.HEALTH_RESULT_LEVEL_V1_FAILED);
  }

  /**
   * Adds one Level child per descriptor; a null collection adds nothing, and the expected
   * attribute is written only when it has a value.
   */
  private void appendLevels(
      Element theParent,
      Collection<HealthResultLevelDescriptor> theLevels)
  {
    if (theLevels == null)
    {
      return;
    }

    Element levelElement = null;

    for (HealthResultLevelDescriptor level : theLevels)
    {
      // Created from the parent's owner document, since a DOM node can only be appended within the
      // document that created it.
      levelElement = theParent.getOwnerDocument().createElement(
          LEVEL_V1_ELEMENT_NAME);
      levelElement.setAttribute(HEALTH_RESULT_LEVEL_V1_NAME_ATTRIBUTE_NAME,
          getLevelName(level.getLevel()));
      levelElement.setAttribute(HEALTH_RESULT_LEVEL_V1_RESULT_ATTRIBUTE_NAME,
          getResult(level.isPassed()));
      if (StringUtil.defined(level.getExpectedValue()))
      {
        levelElement.setAttribute(HEALTH_RESULT_LEVEL_V1_EXPECTED_ATTRIBUTE_NAME,
            level.getExpectedValue());
      }
      theParent.appendChild(levelElement);
    }
  }

  private void appendHealthFactors(Element theParent)
  {
    if (result.getHealthResultFactors() == null)
    {
      return;
    }

    for (HealthResultFactor factor : result.getHealthResultFactors())
    {
      appendHealthFactor(theParent, factor);
    }
  }

  private void appendHealthFactor(Element theParent, HealthResultFactor factor)
  {
    Element factorElement = theParent.getOwnerDocument().createElement(
        HealthCheckResultXmlConstants.HEALTH_FACTOR_V1_ELEMENT_NAME);
    factorElement.setAttribute(
        HealthCheckResultXmlConstants.V1_TYPE_ATTRIBUTE_NAME,
        getTypeName(factor.getType()));
    appendHealthResultFactorComponents(factorElement, factor.getComponents());
    theParent.appendChild(factorElement);
  }

  private void appendHealthResultFactorComponents(
      Element theParent,
      Collection<HealthResultFactorComponent> theComponents)
  {
    if (theComponents == null)
    {
      return;
    }

    for (HealthResultFactorComponent component : theComponents)
    {
      appendHealthResultFactorComponent(theParent, component);
    }
  }

  private void appendHealthResultFactorComponent(
      Element theParent, HealthResultFactorComponent theComponent)
  {
    // The component's name becomes the element name, because the V1 handler reads any unrecognised
    // element inside a HealthFactor as a component; a name that is not a legal XML name makes
    // createElement throw a DOMException.
    Element componentElement = theParent.getOwnerDocument().createElement(
        theComponent.getName());

    if (StringUtil.defined(theComponent.getExistingValue()))
    {
      componentElement.setAttribute(
          HealthCheckResultXmlConstants.HEALTH_FACTOR_COMPONENT_EXISTING_ATTRIBUTE_NAME,
          theComponent.getExistingValue());
    }

    appendLevels(componentElement, theComponent.getLevelDescriptors());
    theParent.appendChild(componentElement);
  }

  private void appendHealthResultSummary(
      Element theParent, HealthResultSummary summary)
  {
    Element element = theParent.getOwnerDocument().createElement(
        HealthCheckResultXmlConstants.HEALTH_SUMMARY_V1_ELEMENT_NAME);
    element.setAttribute(HealthCheckResultXmlConstants.V1_TYPE_ATTRIBUTE_NAME,
                         getTypeName(summary.getType()));

    // Appended before its levels are added, unlike factors; both orders build the same tree.
    theParent.appendChild(element);

    appendLevels(element, summary.getLevelDescriptors());
  }

  private void appendHealthSummaries(Element theParent)
  {
    if (result.getHealthResultSummaries() == null)
    {
      return;
    }
    for (HealthResultSummary summary : result.getHealthResultSummaries())
    {
      appendHealthResultSummary(theParent, summary);
    }
  }
}
