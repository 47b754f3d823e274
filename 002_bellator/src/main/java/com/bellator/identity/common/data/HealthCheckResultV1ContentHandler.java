package com.bellator.identity.common.data;

import static com.bellator.identity.common.data.HealthCheckResultXmlConstants.*;

import com.bellator.common.util.DateUtil;
import com.bellator.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The content handler that parses version 1 of the health result XML file.
 *
 */
public class HealthCheckResultV1ContentHandler
    extends DefaultHandler
{
  /**
   * The factory that will be used to create new data objects.
   */
  private DataObjectFactory dataObjectFactory = null;

  /**
   * The health check result we are building.
   */
  private HealthCheckResult healthCheckResult = null;

  /**
   * The current health result factor we are building.
   */
  private HealthResultFactor currentHealthResultFactor = null;

  /**
   * The current health factor component we are building.
   */
  private HealthResultFactorComponent currentHealthResultFactorComponent =
      null;

  /**
   * The current health summary we are building.
   */
  private HealthResultSummary currentHealthResultSummary = null;

  /**
   * The character buffer used to figure out characters for the current element.
   */
  private StringBuffer charBuf = new StringBuffer();

  /**
   * Creates a new HealthCheckResultV1ContentHandler that adds data to the
   * given HealthCheckResult object.
   *
   */
  public HealthCheckResultV1ContentHandler(HealthCheckResult healthCheckResult,
                                           DataObjectFactory dataObjectFactory)
  {
    // This handler keeps the state of one open factor, component and summary, with no stack. It
    // therefore accepts only the v1 nesting: root, then factors containing components containing
    // levels, and summaries containing levels.
    this.healthCheckResult = healthCheckResult;
    this.dataObjectFactory = dataObjectFactory;
  }

  /**
   * Handle character data for elements.
   */
  @Override
  public void characters(char[] theCharacters, int theStart, int theLength)
      throws SAXException
  {
    // SAX may split one text node across several calls, so the text is accumulated here. It is
    // cleared at each start element.
    charBuf.append(theCharacters, theStart, theLength);
  }

  /**
   * Helper method that parses the type string and returns the mapped
   * integer type.
   */
  private int getTypeConstantForStringValue(String theTypeStringValue)
      throws SAXException
  {
    // Mapping is AV to 0, AS to 1, FW to 2 and UP to 3. This must stay the inverse of getTypeName
    // in the serializer, or round trips change the type.
    int typeConstant = -1;

    if (theTypeStringValue.equals(
        HEALTH_FACTOR_V1_TYPE_ANTIVIRUS_VALUE))
    {
      typeConstant = 0;
    }
    else if (theTypeStringValue.equals(
        HEALTH_FACTOR_V1_TYPE_ANTISPYWARE_VALUE))
    {
      typeConstant = 1;
    }
    else if (theTypeStringValue.equals(
        HEALTH_FACTOR_V1_TYPE_FIREWALL_VALUE))
    {
      typeConstant = 2;
    }
    else if (theTypeStringValue.equals(
        HEALTH_FACTOR_V1_TYPE_PATCHES_VALUE))
    {
      typeConstant = 3;
    }
    else
    {
      throw new SAXException("Invalid factor type: " + theTypeStringValue);
    }

    return typeConstant;
  }

  private HealthResultSummary createHealthResultSummary(String theTypeValue)
      throws SAXException
  {
    HealthResultSummary healthResultSummary =
        dataObjectFactory.createHealthResultSummary();
    healthResultSummary.setType(
        getTypeConstantForStringValue(theTypeValue));
    return healthResultSummary;
  }

  private HealthResultFactor createHealthResultFactor(String theTypeValue)
      throws SAXException
  {
    HealthResultFactor healthResultFactor =
        dataObjectFactory.createHealthResultFactor();
    healthResultFactor.setType(
        getTypeConstantForStringValue(theTypeValue));
    return healthResultFactor;
  }

  private HealthResultFactorComponent createHealthResultFactorComponent(
      String theName, String theExistingValue) throws SAXException
  {
    // Every component needs a non-empty existing attribute. The component's name is the element's
    // own local name.
    if (!StringUtil.defined(theExistingValue))
    {
      throw new SAXException(
          "Missing existing value for factor componet");
    }

    HealthResultFactorComponent hrfc =
        dataObjectFactory.createHealthResultFactorComponent();
    hrfc.setName(theName);
    hrfc.setExistingValue(theExistingValue);

    return hrfc;
  }

  /**
   * Handles end element events.
   */
  @SuppressWarnings("unchecked")
  public void endElement(String theURI, String theLocalName,
                         String theQualifiedName)
      throws SAXException
  {
    //following very crude algorithm works only if the file format is v1 correct.
    if (theLocalName.equals(HEALTH_FACTOR_V1_ELEMENT_NAME))
    {
      // These are raw collections, hence the unchecked suppression on this method.
      Collection healthResultFactors =
          healthCheckResult.getHealthResultFactors();
      if (healthResultFactors == null)
      {
        healthResultFactors = new ArrayList();
        healthCheckResult.setHealthResultFactors(healthResultFactors);
      }
      // The factor is appended only when it closes, so a factor whose parse failed partway is
      // never added.
      healthResultFactors.add(currentHealthResultFactor);
      currentHealthResultFactor = null;
    }
    else if (theLocalName.equals(HEALTH_SUMMARY_V1_ELEMENT_NAME))
    {
      Collection<HealthResultSummary> summaries =
          healthCheckResult.getHealthResultSummaries();
      if (summaries == null)
      {
        summaries = new ArrayList<HealthResultSummary>();
        healthCheckResult.setHealthResultSummaries(summaries);
      }
      summaries.add(currentHealthResultSummary);
      currentHealthResultSummary = null;
    }
    else if (theLocalName.equals(LEVEL_V1_ELEMENT_NAME))
    {
      // We have nothing to do here.  The data added to the result will be
      // added via the start event
      // NOTE: the "else if" is important here because when I come to close the
      // level, the existing value of the factor, if exists, may get closed.
      // just want to make sure I distinguish between the two.
    }
    else
    {
      // Any element that closes inside an open factor and is not a factor, summary or level counts
      // as the end of a component. The root's end lands here only after its factors have closed
      // and the current factor is null.
      if (currentHealthResultFactor != null)
      {
        Collection healthResultFactorComponents =
            currentHealthResultFactor.getComponents();
        if (healthResultFactorComponents == null)
        {
          healthResultFactorComponents = new ArrayList();
          currentHealthResultFactor.setComponents(healthResultFactorComponents);
        }
        healthResultFactorComponents.add(currentHealthResultFactorComponent);
        currentHealthResultFactorComponent = null;
      }
    }
  }

  /**
   * Helper method that returns the character data with whitespace trimmed.
   */
  private String getCharacterData()
  {
    return StringUtil.trimHead(charBuf.toString().trim());
  }

  /**
   * Parses the level attribute and sets the health level on the health check
   * result object.
   */
  private void parseHealthResultLevelAttribute(String theLevelString)
      throws SAXException
  {
    if (!StringUtil.defined(theLevelString))
    {
      throw new SAXException("Missing level attribute");
    }

    // Levels map HIGH to 3, MEDIUM to 2 and LOW to 1, mirrored by getLevelName in the serializer.
    if (theLevelString.equals(HEALTH_RESULT_LEVEL_HIGH_VALUE))
    {
      healthCheckResult.setHealthLevel(3);
    }
    else if (theLevelString.equals(
        HEALTH_RESULT_LEVEL_MEDIUM_VALUE))
    {
      healthCheckResult.setHealthLevel(2);
    }
    else if (theLevelString.equals(
        HEALTH_RESULT_LEVEL_LOW_VALUE))
    {
      healthCheckResult.setHealthLevel(1);
    }
    else
    {
      throw new SAXException("Invalid health level: " + theLevelString);
    }
  }

  /**
   * Helper function that parses data from the level element.
   */
  private HealthResultLevelDescriptor parseHealthResultLevelDescriptor(
      Attributes theAttrs) throws SAXException
  {
    HealthResultLevelDescriptor hrld = dataObjectFactory.createHealthResultLevelDescriptor();

    // First add the health level.
    if (!StringUtil.defined(
        theAttrs.getValue(HEALTH_RESULT_LEVEL_V1_NAME_ATTRIBUTE_NAME)))
    {
      throw new SAXException("Missing name attribute for level");
    }
    String levelString = theAttrs.getValue(
        HEALTH_RESULT_LEVEL_V1_NAME_ATTRIBUTE_NAME);
    if (levelString.equals(HEALTH_RESULT_LEVEL_HIGH_VALUE))
    {
      hrld.setLevel(3);
    }
    else if (levelString.equals(
        HEALTH_RESULT_LEVEL_MEDIUM_VALUE))
    {
      hrld.setLevel(2);
    }
    else if (levelString.equals(
        HEALTH_RESULT_LEVEL_LOW_VALUE))
    {
      hrld.setLevel(1);
    }
    else
    {
      throw new SAXException("Invalid health level: " + levelString);
    }

    // Get the passed/failed
    if (!StringUtil.defined(
        theAttrs.getValue(HEALTH_RESULT_LEVEL_V1_RESULT_ATTRIBUTE_NAME)))
    {
      throw new SAXException("Missing result attribute for level");
    }

    // Only the exact value PASS counts as passed. FAIL or any other text decodes as failed.
    if (theAttrs.getValue(
        HEALTH_RESULT_LEVEL_V1_RESULT_ATTRIBUTE_NAME).equals(
            HEALTH_RESULT_LEVEL_V1_PASSED))
    {
      hrld.setPassed(true);
    }
    else
    {
      hrld.setPassed(false);
    }

    // Get the expected value
    if (StringUtil.defined(
        theAttrs.getValue(
            HEALTH_RESULT_LEVEL_V1_EXPECTED_ATTRIBUTE_NAME)))
    {
      hrld.setExpectedValue(theAttrs.getValue(
          HEALTH_RESULT_LEVEL_V1_EXPECTED_ATTRIBUTE_NAME));
    }
    return hrld;
  }

  private void parseHealthResultTimeAttribute(String theStrTime)
      throws SAXException
  {
    if (!StringUtil.defined(theStrTime))
    {
      throw new SAXException("Missing time attribute");
    }

    // The time must be in xsd:dateTime form, as written by DateUtil.toXsdDateTimeType on the
    // encoding side.
    healthCheckResult.setResultTime(
        DateUtil.parseXsdDateTimeType(theStrTime));
  }

  /**
   * Handles start element events to build up the health check result.
   */
  public void startElement(String theURI, String theLocalName,
                           String theQualifiedName, Attributes theAttrs)
      throws SAXException
  {
    // Clearing on every start ties the buffered text to the element opened most recently.
    charBuf.delete(0, charBuf.length());

    // Start event
    if (theLocalName.equals(HEALTH_RESULT_ELEMENT_NAME))
    {
      // The root must carry both level and time. Either one missing fails the whole parse.
      parseHealthResultLevelAttribute(
          theAttrs.getValue(HEALTH_RESULT_V1_LEVEL_ATTRIBUTE_NAME));
      parseHealthResultTimeAttribute(theAttrs.getValue(
          HEALTH_RESULT_V1_TIME_ATTRIBUTE_NAME));
    } // The next two elements signify the start of a report
    else if (theLocalName.equals(HEALTH_FACTOR_V1_ELEMENT_NAME))
    {
      currentHealthResultFactor = createHealthResultFactor(
          theAttrs.getValue(
              HealthCheckResultXmlConstants.V1_TYPE_ATTRIBUTE_NAME));
    }
    else if (theLocalName.equals(HEALTH_SUMMARY_V1_ELEMENT_NAME))
    {
      currentHealthResultSummary = createHealthResultSummary(
          theAttrs.getValue(
              HealthCheckResultXmlConstants.V1_TYPE_ATTRIBUTE_NAME));
    }
    else if (theLocalName.equals(LEVEL_V1_ELEMENT_NAME))
    {
      HealthResultLevelDescriptor hrld = parseHealthResultLevelDescriptor(
          theAttrs);

      Collection<HealthResultLevelDescriptor> levelDescriptors = null;

      // An open summary takes precedence over an open component. A level with neither open is
      // rejected.
      if (currentHealthResultSummary != null)
      {
        levelDescriptors = currentHealthResultSummary.getLevelDescriptors();
      }
      else if (currentHealthResultFactorComponent != null)
      {
        levelDescriptors =
            currentHealthResultFactorComponent.getLevelDescriptors();
      }
      else
      {
        throw new SAXException(
            "Level element encountered at unexpected location");
      }

      if (levelDescriptors == null)
      {
        levelDescriptors = new ArrayList<HealthResultLevelDescriptor>();

        // This repeats the same precedence as above, so a newly created list is attached to the
        // owner it was looked up from.
        if (currentHealthResultSummary != null)
        {
          currentHealthResultSummary.setLevelDescriptors(levelDescriptors);
        }
        else if (currentHealthResultFactorComponent != null)
        {
          currentHealthResultFactorComponent.setLevelDescriptors(
              levelDescriptors);
        }
      }
      levelDescriptors.add(hrld);
    }
    else
    {
      // Depending on the data we're examing, we've to deferentially build
      // component data
      if (currentHealthResultFactor != null)
      {
        // Inside a factor, any other element name starts a new component named after that element.
        // Outside a factor, such elements are ignored.
        currentHealthResultFactorComponent =
            createHealthResultFactorComponent(theLocalName,
                theAttrs.getValue(
                HealthCheckResultXmlConstants.HEALTH_FACTOR_COMPONENT_EXISTING_ATTRIBUTE_NAME));
      }
    }
  }
}
