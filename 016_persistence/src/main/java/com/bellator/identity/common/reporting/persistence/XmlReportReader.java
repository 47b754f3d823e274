package com.bellator.identity.common.reporting.persistence;

import com.bellator.common.util.ArrayUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.reporting.DefaultReport;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportFieldOperator;
import com.bellator.identity.common.reporting.ReportParameter;
import com.bellator.identity.common.reporting.ReportParameterFactory;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterGroupingOperator;
import com.bellator.identity.common.reporting.ReportSortOrder;
import com.bellator.identity.common.reporting.ReportSortParameter;
import com.bellator.identity.common.reporting.ReportSortParameterFactory;
import com.bellator.identity.common.reporting.ReportType;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlReportReader extends AbstractReportReader
{
  private static final SAXParserFactory PARSER_FACTORY = 
    SAXParserFactory.newInstance();
  
  // keep external entities out of parsed report documents
  static
  {
    try
    {
      PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
      PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (Exception e)
    {
      // the parser implementation does not support these features
    }
  }
  
  protected Report readReportImpl(InputStream is)
    throws ReportReadException
  {
    Report report = null;
    SAXParser parser = null;
    
    try
    {
      parser = PARSER_FACTORY.newSAXParser();
      report = new DefaultReport();
      parser.parse(is, new XmlReportHandler(report));
    }
    catch (Exception e)
    {
      throw new ReportReadException(e);
    }
      
    return report;
  }
  
  /**
   * An SAXParser handler which unmarshalls a {@link Report}
   * from a specified XML document source.
   *
   */
  private class XmlReportHandler extends DefaultHandler
  {
    
    
    /**
     * Instance of {@link Report} which is extracted from
     * the XML document.
     */
    private Report report = null;

    /**
     * Buffer of character data associated with element.
     */
    private StringBuffer textBuffer = null;
    
    /**
     * Track parsing state as element tags are encountered..
     */
    private LinkedList<ReportParseState> stateList = new LinkedList<ReportParseState>();
    
    /**
     * Hold various parameter related parameters.
     * 
     * Using a list allows the use of additional (inner-most)
     * grouping operators in addition to the default (outer-most) one.
     * 
     */
    private LinkedList<ReportParameterGroup> parameterGroups = new LinkedList<ReportParameterGroup>();
    private LinkedList<List<ReportParameter>> parameters = new LinkedList<List<ReportParameter>>();
    private Collection<Serializable> values = new ArrayList<Serializable>();
    
    /**
     * Used to preserve data associated with subreports.
     */
    private Stack<Report> dataSources = new Stack<Report>();
    
    /**
     * Create a new instance of XmlReportHandler that will operate on the
     * specified report reference.
     * @param report
     */
    public XmlReportHandler(Report report)
    {
      this.report = report;
    }
    
    /**
     * Update the current state of report parsing.
     * 
     * @param state ReportParseState instance
     */
    private void toState(ReportParseState state)
    {
      stateList.add(state);
    }
    
    /**
     * Remove the current state setting.
     */
    private void endState()
    {
      stateList.removeLast();
    }
    
    /** 
     * Create a list to hold the parameers associated with parameter group element.
     */
    private void createNewReportParameterList()
    {
      parameters.add(new ArrayList<ReportParameter>());
    }
    
    /**
     * Remove all reference to current report parameters.
     */
    private void clearReportParameters()
    {
      parameters.clear();
    }
    
    /**
     * Get the current parsing state.
     * 
     * @return ReportParsState instance
     */
    private ReportParseState getCurrentState()
    {
      return stateList.getLast();
    }
    
    /**
     * Add a ReportParameterGroup element to the list of 
     * in-process parameter groups.
     * @param group
     */
    private void addReportParameterGroup(ReportParameterGroup group)
    {
      parameterGroups.add(group);
    }
    
    /**
     * Retrieve the current in-process parameter group.
     * @return ReportParameterGroup instance
     */
    private ReportParameterGroup getCurrentReportParameterGroup()
    {
      return parameterGroups.size() > 0 ? parameterGroups.getLast() : null;
    }
    
    /**
     * Remove the current in-process parameter group.
     * @return ReportParameterGroup instance
     */
    private ReportParameterGroup removeCurrentReportParameterGroup()
    {
      return parameterGroups.removeLast();
    }
    
    /**
     * Add a ReportParameter to the list of in-process ReportParameter
     * elements.
     * @param rp
     */
    private void addReportParameter(ReportParameter rp)
    {
      parameters.getLast().add(rp);
    }
    
    /**
     * Retrieve the current list of in-process ReportParameter
     */
    private List<ReportParameter> getCurrentReportParameterList()
    {
      return parameters.getLast();
    }
    
    /**
     * Remove the current list of in-process ReportParameter.
     */
    private void removeCurrentReportParameterList()
    {
      parameters.removeLast();
    }
    
    /**
     * Retrieve the current in-process ReportParameter 
     * @return ReportParameter instance
     */
    private ReportParameter getCurrentReportParameter()
    {
      List<ReportParameter> paramList = getCurrentReportParameterList();
      return paramList.size() > 0 ? paramList.get(paramList.size()-1) : null;
    }
    
    /**
     * Check attribute for null value and throw an exception if
     * its not satisified.
     * 
     * @param attrName the attribute name
     * @param attrs the attributes instance to test
     * @throws SAXException if the value of the specified attribute is null
     */
    private void checkForRequiredAttribute(String elementName, String attrName, Attributes attrs)
      throws SAXException
    {
      if (!StringUtil.defined(attrs.getValue(attrName)))
	throw new SAXException("Missing required attirbute " + attrName + " " +
	  "for element name " + elementName);
    }
    
    /**
     * Translate a string into an integer value
     * @param value
     * @return int value
     * @throws SAXException if value canont be translated.
     */
    private int toInt(String value)
      throws SAXException
    {
      int intValue = 0;
      try
      {
	intValue = Integer.parseInt(value);
	
      }
      catch (NumberFormatException e)
      {
	throw new SAXException("Invalid integer value: " + value);
      }
      
      return intValue;
    }
    
    private Report getCurrentReport()
    {
      return dataSources.size() > 0 ? dataSources.peek() : report;
    }
    
    
    /**
     * Populate a Report instance using the attributes associated with
     * the <tnt_report element name.
     * 
     * @param attributes 
     * @throws SAXException if attribute value is invalid
     */
    private void handleReportElement(String elementName, Attributes attributes)
      throws SAXException
    {
      checkForRequiredAttribute(elementName, XmlReportConstants.REPORT_ELEMENT_PAGE_ATTRIBUTE_NAME, attributes);
      checkForRequiredAttribute(elementName, XmlReportConstants.REPORT_ELEMENT_PAGE_SIZE_ATTRIBUTE_NAME, attributes);
      checkForRequiredAttribute(elementName, XmlReportConstants.REPORT_ELEMENT_WANT_TOTAL_COUNT_ATTRIBUTE_NAME, attributes);
      checkForRequiredAttribute(elementName, XmlReportConstants.REPORT_ELEMENT_IMMUTABLE_ATTRIBUTE_NAME, attributes);
      
      getCurrentReport().setPage(toInt(attributes.getValue(
	XmlReportConstants.REPORT_ELEMENT_PAGE_ATTRIBUTE_NAME)));
      getCurrentReport().setPageSize(toInt(attributes.getValue(
	XmlReportConstants.REPORT_ELEMENT_PAGE_SIZE_ATTRIBUTE_NAME)));
      getCurrentReport().setWantTotalCount(Boolean.parseBoolean(attributes.getValue(
	XmlReportConstants.REPORT_ELEMENT_WANT_TOTAL_COUNT_ATTRIBUTE_NAME)));
      
      String attrValue = attributes.getValue(
	XmlReportConstants.REPORT_ELEMENT_ALLOW_ROLLUP_ATTTRIBUTE_NAME);
      if (attrValue != null)
	getCurrentReport().setRollupDataAllowed(
	  Boolean.parseBoolean(attrValue));
      
      getCurrentReport().setImmutable(Boolean.parseBoolean(attributes.getValue(
	XmlReportConstants.REPORT_ELEMENT_IMMUTABLE_ATTRIBUTE_NAME)));
      
      if (StringUtil.defined(attributes.getValue(
	XmlReportConstants.REPORT_ELEMENT_TYPE_ATTTRIBUTE_NAME)))
	getCurrentReport().setType(ReportType.valueOf(attributes.getValue(
	  XmlReportConstants.REPORT_ELEMENT_TYPE_ATTTRIBUTE_NAME)));
    }
    
    /**
     * Append an additional column to be present in the
     * report.
     * @param attrs
     * @throws SAXException
     */
    private void appendColumn(String elementName, Attributes attrs)
      throws SAXException
    {
      checkForRequiredAttribute(elementName, XmlReportConstants.FIELD_ID_ATTRIBUTE_NAME, attrs);
      ReportField field = toReportField(
	attrs.getValue(XmlReportConstants.FIELD_ID_ATTRIBUTE_NAME));
      
      ReportField[] columns = getCurrentReport().getColumns();
      columns = columns == null ? new ReportField[] { field } :
	(ReportField[]) ArrayUtil.append(columns, new ReportField[] { field });
      getCurrentReport().setColumns(columns);
    }
    
    /**
     * Translate a string value into a ReportField value
     * @param id the string value to translate
     * @return ReportField instance
     * @throws SAXException if value cannot be translated
     */
    private ReportField toReportField(String id)
      throws SAXException
    {
      ReportField field = null;
      try
      {
	field = ReportField.valueOf(id);
      }
      catch (IllegalArgumentException e)
      {
	throw new SAXException("Invalid report field name: " + id);
      }
      
      return field;
    }
    
    /**
     * Translate a string value into a ReportSortOrder value
     * @param id the string value to translate
     * @return ReportSortOrder instance
     * @throws SAXException if value cannot be translated
     */
    private ReportSortOrder toReportSortOrder(String id)
      throws SAXException
    {
      ReportSortOrder order = null;
      try
      {
	order = ReportSortOrder.valueOf(id);
      }
      catch (IllegalArgumentException e)
      {
	throw new SAXException("Invalid sort order: " + id);
      }
      
      return order;
    }
    
    /**
     * Append an additional ReportSortParameter to the report.
     * @param attrs
     * @throws SAXException
     */
    private void appendSortParameter(String elementName, Attributes attrs)
      throws SAXException
    {
      checkForRequiredAttribute(elementName, XmlReportConstants.FIELD_ID_ATTRIBUTE_NAME, attrs);
      checkForRequiredAttribute(elementName, XmlReportConstants.SORT_PARAMETERS_FIELD_ELEMENT_ORDER_ATTRIBUTE_NAME, attrs);
      ReportField field = toReportField(
	attrs.getValue(XmlReportConstants.FIELD_ID_ATTRIBUTE_NAME));
      ReportSortOrder order = toReportSortOrder(
	attrs.getValue(XmlReportConstants.SORT_PARAMETERS_FIELD_ELEMENT_ORDER_ATTRIBUTE_NAME));
      
      ReportSortParameter sortParam = ReportSortParameterFactory.createReportSortParameter(
	field, order);
      
      ReportSortParameter[] sortParameters = getCurrentReport().getSortParameters();
      sortParameters = sortParameters == null ? new ReportSortParameter[] { sortParam } :
	(ReportSortParameter[]) ArrayUtil.append(sortParameters, new ReportSortParameter[] { sortParam });
      getCurrentReport().setSortParameters(sortParameters);
    }
    
    private void parseAdditionalProperty(String elementName, Attributes attrs)
      throws SAXException
    {
      checkForRequiredAttribute(elementName, XmlReportConstants.PROPERTY_ELEMENT_KEY_ATTRIBUTE_NAME, attrs);
      checkForRequiredAttribute(elementName, XmlReportConstants.PROPERTY_ELEMENT_VALUE_ATTRIBUTE_NAME, attrs);
      String key = attrs.getValue(XmlReportConstants.PROPERTY_ELEMENT_KEY_ATTRIBUTE_NAME);
      String value = attrs.getValue(XmlReportConstants.PROPERTY_ELEMENT_VALUE_ATTRIBUTE_NAME);
      
      Map<String, String> addProps = getCurrentReport().getAdditionalProperties();
      if (addProps == null)
      {
	addProps = new HashMap<String, String>();
	getCurrentReport().setAdditionalProperties(addProps);
      }
      
      addProps.put(key, value);
    }
    
    private void createCurrentReportParameter(String elementName, Attributes attributes)
      throws SAXException
    {
      checkForRequiredAttribute(elementName, 
	XmlReportConstants.PARAMETER_FIELD_ELEMENT_ID_ATTRIBUTE_NAME, attributes);
      checkForRequiredAttribute(elementName, 
	XmlReportConstants.PARAMETER_FIELD_ELEMENT_OPERATOR_ATTRIBUTE_NAME, attributes);
      
      ReportParameter reportParam = ReportParameterFactory.createReportParameter(
	ReportField.valueOf(attributes.getValue(
	  XmlReportConstants.PARAMETER_FIELD_ELEMENT_ID_ATTRIBUTE_NAME)),
	ReportFieldOperator.valueOf(attributes.getValue(
	  XmlReportConstants.PARAMETER_FIELD_ELEMENT_OPERATOR_ATTRIBUTE_NAME)), null);
      
      // ensure the field type is appropriate for the report type
      if (!reportParam.getField().supportsType(getCurrentReport().getType()))
	throw new SAXException("Field " + reportParam.getField() + " not applicable " +
	  "to report type " + getCurrentReport().getType());

      addReportParameter(reportParam);
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, 
	String qName, Attributes attributes) 
      throws SAXException
    {

      textBuffer = new StringBuffer();
      
      if (qName.equals(XmlReportConstants.REPORT_ELEMENT_NAME))
      {
	handleReportElement(qName, attributes);
	toState(ReportParseState.IN_REPORT_ELEMENT);
      }
	
      else if (qName.equals(XmlReportConstants.COLUMNS_ELEMENT_NAME))
	toState(ReportParseState.IN_COLUMNS_ELEMENT);
      else if (qName.equals(XmlReportConstants.FIELD_ELEMENT_NAME))
      {
	if (getCurrentState() == ReportParseState.IN_COLUMNS_ELEMENT)
	  appendColumn(qName, attributes);
	else if (getCurrentState() == ReportParseState.IN_SORT_PARAMETERS)
	  appendSortParameter(qName, attributes);
	else if (getCurrentState() == ReportParseState.IN_PARAMETERS)
	{
	  // ensure this is the only allow parameter in the list
	  // if there are already parameter groups
	  if (parameterGroups.size() > 0)
	    throw new SAXException("Standalone report parameter can not exist outside of additional parameter groups");
	 
	  // create default parameter group and ensure it only accepts
	  // one field
	  ReportParameterGroup group = new ReportParameterGroup();
	  group.setGroupingOperator(null);
	  addReportParameterGroup(group);
	  
	  // create a new list of parameter elements
	  createNewReportParameterList();
	  
	  // add the parameter to the new parameter group
	  createCurrentReportParameter(qName, attributes);
	  
	  toState(ReportParseState.IN_REPORT_PARAMETER_FIELD);
	}
	else if (getCurrentState() == ReportParseState.IN_REPORT_PARAMETER_GROUP)
	{
	  createCurrentReportParameter(qName, attributes);
	  toState(ReportParseState.IN_REPORT_PARAMETER_FIELD);
	}
      }
      else if (qName.equals(XmlReportConstants.SORT_PARAMETERS_ELEMENT_NAME))
	toState(ReportParseState.IN_SORT_PARAMETERS);
      else if (qName.equals(XmlReportConstants.ADDITIONAL_PROPERTIES_ELEMENT_NAME))
	toState(ReportParseState.IN_ADDITIONAL_PROPERTIES);
      else if (qName.equals(XmlReportConstants.PROPERTY_ELEMENT_NAME))
      {
	if (getCurrentState() == ReportParseState.IN_ADDITIONAL_PROPERTIES)
	  parseAdditionalProperty(qName, attributes);
      }
      else if (qName.equals(XmlReportConstants.PARAMETERS_ELEMENT_NAME))
	toState(ReportParseState.IN_PARAMETERS);
      else if (isReportParameterGroupingOperator(qName))
      {
	ReportParameterGroup group = new ReportParameterGroup();
	group.setGroupingOperator(ReportParameterGroupingOperator.valueOf(
	  qName.toUpperCase()));
	addReportParameterGroup(group);
	
	// create a new list of parameter elements
	createNewReportParameterList();
	toState(ReportParseState.IN_REPORT_PARAMETER_GROUP);
      }
      else if (qName.equals(XmlReportConstants.DATASOURCE_ELEMENT_NAME))
      {
        
	dataSources.push(new DefaultReport());
	toState(ReportParseState.IN_DATASOURCE_ELEMENT);
      }
    }
    
    /**
     * Determine if an element name is a group parameter operator name.
     * @param qName
     * @return boolean
     */
    private boolean isReportParameterGroupingOperator(String qName)
    {
      ReportParameterGroupingOperator[] operators = 
	ReportParameterGroupingOperator.values();
      
      for (int i = 0; i < operators.length; i++)
	if (operators[i].toString().equalsIgnoreCase(qName))
	  return true;
      
      return false;
    }
    
    
    private String getTextBufferValue()
    {
      String bufValue = null;
      if (textBuffer.length() > 0)
	bufValue = textBuffer.toString();
      
      return bufValue;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, 
	String qName) 
      throws SAXException
    {
      if (qName.equals(XmlReportConstants.ID_ELEMENT_NAME))
	getCurrentReport().setId(getTextBufferValue());
      else if (qName.equals(XmlReportConstants.NAME_ELEMENT_NAME))
	getCurrentReport().setName(getTextBufferValue());
      else if (qName.equals(XmlReportConstants.DESCRIPTION_ELEMENT_NAME))
	getCurrentReport().setDescription(getTextBufferValue());
      else if (qName.equals(XmlReportConstants.EXTERNAL_SOURCE_ELEMENT_NAME))
	getCurrentReport().setExternalSource(getTextBufferValue());
      else if (qName.equals(XmlReportConstants.REPORT_ELEMENT_NAME))
	endState();
      else if (qName.equals(XmlReportConstants.COLUMNS_ELEMENT_NAME))
	endState();
      else if (qName.equals(XmlReportConstants.SORT_PARAMETERS_ELEMENT_NAME))
	endState();
      else if (qName.equals(XmlReportConstants.ADDITIONAL_PROPERTIES_ELEMENT_NAME))
	endState();
      else if (qName.equals(XmlReportConstants.PARAMETERS_ELEMENT_NAME))
      {
	// if there is a default parameter group
	// then add all the parameters to it
	// and associate on the report
	if (getCurrentReportParameterGroup() != null)
	{
	  if (getCurrentReportParameterList().size() > 0)
	    for (ReportParameter rp : getCurrentReportParameterList())
	      addGroupableToCurrentGroup(rp);

	  clearReportParameters();
	  getCurrentReport().setParameters(removeCurrentReportParameterGroup());
	}
	
	endState();
      }
      else if (qName.equals(XmlReportConstants.FIELD_ELEMENT_NAME) &&
	getCurrentState() == ReportParseState.IN_REPORT_PARAMETER_FIELD)
      {
	if (values.size() > 0)
	  getCurrentReportParameter().setValue(values.size() > 1 ? 
	    values.toArray(new Serializable[0]) : 
	      (Serializable) values.iterator().next());
	
	values.clear();
       
	endState();
      }
      else if (qName.equals(XmlReportConstants.VALUE_ELEMENT_NAME))
	values.add(getTextBufferValue());
      else if (isReportParameterGroupingOperator(qName))
      {
	// add all the current parameters to the current group
	for (ReportParameter rp : getCurrentReportParameterList())
	  addGroupableToCurrentGroup(rp);
	removeCurrentReportParameterList();
	
	// remove it as a current group
	// and add it to it parent group, if there
	// is a parent group
	ReportParameterGroup group = removeCurrentReportParameterGroup();
	if (getCurrentReportParameterGroup() != null)
	  addGroupableToCurrentGroup(group);
	else
	  getCurrentReport().setParameters(group);
	
	endState();
      }
      else if (qName.equals(XmlReportConstants.DATASOURCE_ELEMENT_NAME))
      {
	Report lastReport = dataSources.pop();
	getCurrentReport().setDataSource(lastReport);
	endState();
      }
    }
    
    /**
     * Add a Groupable instance to the current parameter group instance.
     * @param g the Groupable instance to add
     */
    private void addGroupableToCurrentGroup(Groupable g)
    {
      ReportParameterGroup group = getCurrentReportParameterGroup();
      Collection<Groupable> params = group.getParameters();
      if (params == null)
      {
	params = new ArrayList<Groupable>();
	group.setParameters(params);
      }
      
      group.getParameters().add(g);
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length)
      throws SAXException
    {
      textBuffer.append(ch, start, length);
    }
    
  }
  
  private enum ReportParseState
  {
    IN_REPORT_ELEMENT,
    IN_COLUMNS_ELEMENT,
    IN_SORT_PARAMETERS,
    IN_ADDITIONAL_PROPERTIES,
    IN_PARAMETERS,
    IN_REPORT_PARAMETER_GROUP,
    IN_REPORT_PARAMETER_FIELD,
    IN_DATASOURCE_ELEMENT
  }
}
