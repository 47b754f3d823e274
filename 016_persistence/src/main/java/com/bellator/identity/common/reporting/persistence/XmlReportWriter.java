/*
 * Serializes a Report into an XML document and writes it to an output stream. writeReportImpl
 * builds a DOM document with a tnt_report root and hands it to populateReportElement, which sets
 * attributes, adds text children and then the column, data-source, parameter, sort and property
 * sections. A data source is itself a Report and is written by calling populateReportElement again
 * inside a nested tnt_report element. Parameters form a tree: a group with an operator becomes an
 * element named after that operator, and each leaf parameter becomes a field element whose values
 * are turned into text according to the field type. Every element is created through addElement
 * from its parent's owner document, and the finished document is turned into one string before a
 * single write to the stream.
 */
package com.bellator.identity.common.reporting.persistence;

import com.bellator.common.util.DateUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.XMLUtil;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportParameter;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterGroupingOperator;
import com.bellator.identity.common.reporting.ReportParameterUtil;
import com.bellator.identity.common.reporting.ReportSortParameter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the report in XML format.
 */
public class XmlReportWriter extends AbstractReportWriter {

    /**
     * Any exception raised while building or writing, including the IllegalArgumentExceptions
     * thrown by the helpers below for incomplete parameters, reaches the caller wrapped in a
     * ReportWriteException.
     */
    @Override
    protected void writeReportImpl(Report report, OutputStream os)
            throws ReportWriteException {

        // Declared outside the try block so the finally block can close it; it stays null only if
        // the wrapping itself fails.
        OutputStream bufOut = null;
        
        try {
            // A stream that is already buffered is used as is, so it is not buffered twice.
            bufOut = os instanceof BufferedOutputStream ? os :
                        new BufferedOutputStream(os);
            
            Document doc = XMLUtil.createDocument();
            Element reportElement = doc.createElement("tnt_report");
            doc.appendChild(reportElement);
            // getDocumentElement returns the root just appended, so this fills the same element as
            // reportElement.
            populateReportElement(doc.getDocumentElement(), report);
            // The whole document is rendered to a string first, so no bytes reach the stream if
            // building the DOM fails part way.
            bufOut.write(XMLUtil.toString(doc).getBytes());
        }
        catch (Exception e) {
            throw new ReportWriteException(e);
        }
        finally {
            if (bufOut != null) {
                try {
                    // Closing the BufferedOutputStream flushes its buffer and also closes the
                    // caller's stream it wraps.
                    bufOut.close();   
                }
                catch (IOException e) {
                    // A close failure is only logged, so it does not replace an exception already
                    // thrown from the try block.
                    warn("Error", e);
                 
                }
            }     
        }
    }
    
    /**
     * Used for the top-level report and again for each nested data source, so every level has the
     * same layout: these attributes, then id, name, description and externalSource, then columns,
     * dataSource, parameters, sortParameters and additionalProperties, in that order.
     */
    private void populateReportElement(Element reportElement, Report report)
            throws ParserConfigurationException {
    
        // Attributes on the report element
        reportElement.setAttribute("page", 
                                   Integer.toString(report.getPage()));
        reportElement.setAttribute("pageSize", 
                                   Integer.toString(report.getPageSize()));
        reportElement.setAttribute("wantTotalCount",
                                   Boolean.toString(report.isWantTotalCount()));
        reportElement.setAttribute("immutable", 
                                   Boolean.toString(report.isImmutable()));
        // getType() must return a value here, because name() is called on it directly.
        reportElement.setAttribute("type", 
                                   report.getType().name());
        reportElement.setAttribute("allowRollupData", 
                                   Boolean.toString(report.isRollupDataAllowed()));
 
        // Text content
        addElement(reportElement, "id", report.getId());
        // addElement still adds the child when the value is empty, so all four text elements are
        // present even for a report without a name or description.
        addElement(reportElement, "name", report.getName());
        addElement(reportElement, "description", report.getDescription());
        addElement(reportElement, "externalSource", 
                   report.getExternalSource());
        
        // Child elements  
        appendColumns(reportElement, report);
        appendDataSource(reportElement, report);
        appendParameters(reportElement, report);
        appendSortParameters(reportElement, report);
        appendAdditionalProperties(reportElement, report); 
    }
    
    private void appendDataSource(Element rootElement, Report report)
            throws ParserConfigurationException {
        
        // The recursion ends at the first data source that has no data source of its own.
        if (report.getDataSource() != null) {
            Element dataSourceElement = addElement(rootElement, 
                                            "dataSource", 
                                            null);
            
             // Created from the owner document of dataSourceElement, because DOM only lets a node
             // be appended into the document that created it.
             Element reportElement = dataSourceElement.getOwnerDocument().createElement(
                                            "tnt_report"); 
             dataSourceElement.appendChild(reportElement);
             populateReportElement(reportElement, report.getDataSource());
        }
    }
    
    /**
     * STRING values are cast, so they must really be Strings; numeric, ID and BOOLEAN values use
     * toString; an InetAddress is written as its numeric host address text; a Date goes through
     * DateUtil's timestamp format. Any other field type is rejected.
     */
    private String convertParameterNativeTypeToString(ReportField field, 
                                                      Serializable value) {
        String strValue = null;
        
        switch (field.getType()) {
            case STRING:
                strValue = (String) value;
                break;
                
            case INTEGER:
            case LONG:
            case ID:
            case BOOLEAN:
                strValue = value.toString();
                break;
                
            case INETADDRESS:
                strValue = ((InetAddress) value).getHostAddress();
                break;
                
            case DATE:
                strValue = DateUtil.createTimestampString((Date) value);
                break;
                
            default :
                throw new IllegalArgumentException("Cannot convert value for field " +
                                        field + " to string value"); 
        }
        
        return strValue;
        
    }
    
    /**
     * The parameters element is always added, even when the group under it has no members.
     */
    private void appendParameters(Element parentElement, Report report) {
        Element parametersElement =  addElement(parentElement, 
                                                "parameters", 
                                                null);
        
        appendReportParameterGroup(parametersElement, report.getParameters());            
    }
    
    /**
     * A group with an operator is written as an element named by the lowercased text of that
     * operator, with its members inside, so a group with an operator and two parameters gives one
     * operator element holding two field elements. A group without an operator may have at most
     * one member, which is written straight into parentElement.
     */
    private void appendReportParameterGroup(Element parentElement, 
                                            ReportParameterGroup group) {
        
        ReportParameterGroupingOperator groupOperator = group.getGroupingOperator(); 
        Collection<Groupable> members = group.getParameters();
        
        // An operator is required only when there are multiple members
        if ((groupOperator == null) && (members.size() > 1)) {
            throw new IllegalArgumentException("A ReportParameterGroup must have a " +
                                "valid operator if there are multiple members");
        }
        
        Element memberParent = parentElement;
        
        if (groupOperator != null) {
            memberParent = addElement(parentElement, groupOperator.toString().toLowerCase(), null);
        }
        
        // Write member to the correct element type 
        for (Groupable g : members) {
            if (g instanceof ReportParameterGroup) {
                // Nested groups recurse, so the element depth follows the group nesting.
                appendReportParameterGroup(memberParent, (ReportParameterGroup) g);
                
            }
            else if (g instanceof ReportParameter) {
                appendReportParameter(memberParent, (ReportParameter) g);
                
            }
            else {
                throw new IllegalArgumentException("Unknown Groupable type: " + g.getClass());
            }
        }
    }
    
    /**
     * A parameter must have both a field and an operator; their string forms become the id and
     * operation attributes.
     */
    private void appendReportParameter(Element parentElement, ReportParameter rp) {
        if (rp.getField() == null) {
            throw new IllegalArgumentException("No field type for parameter");
        }
        
        if (rp.getOperator() == null) {
            throw new IllegalArgumentException("No operator for parameter");
        }
        
        Element fieldElement = addElement(parentElement,
                                  "field", null);
        fieldElement.setAttribute("id", rp.getField().toString());
        fieldElement.setAttribute("operation", rp.getOperator().toString());
        
        appendReportParameterValue(fieldElement, rp);
    }
    
    private void appendMultipleReportParameterValues(Element parentElement, ReportParameter rp) {
        // ReportParameterUtil splits the multi-valued value into an array, and each entry becomes
        // its own value child in array order.
        Serializable[] values = ReportParameterUtil.multipleValueToArray(rp.getValue());
        
        for (int i = 0; i < values.length; i++) {
            addElement(parentElement, "value", 
                       convertParameterNativeTypeToString(rp.getField(), values[i]));
        }
    }
    
    private void appendReportParameterValue(Element parentElement, ReportParameter rp) {
        Serializable value = rp.getValue();
        
        // A parameter with a null value still gets its field element, just with no value children.
        if (value != null) {
            if (ReportParameterUtil.isValueMultipleObjects(value)) {
                appendMultipleReportParameterValues(parentElement, rp);
            }
            else {
                addElement(parentElement, "value", 
                       convertParameterNativeTypeToString(rp.getField(), value));   
            }
        }
    }
    
    private void appendSortParameters(Element parentElement, Report report) {
       
        // With a non-null but empty list only an empty sortParameters element is written.
        if (report.getSortParameters() != null) {
            Element sortParametersElement = addElement(parentElement, 
                                "sortParameters", null);

            
            for (ReportSortParameter sortParam : report.getSortParameters()) {
                // One incomplete sort parameter stops the whole report from being written, since
                // the exception propagates out of writeReportImpl.
                if ((sortParam.getField() == null) || (sortParam.getOrder() == null)) {
                    throw new IllegalArgumentException("ReportSortParameter must have " +
                            "type and order defined");
                }             
                Element fieldElement = addElement(sortParametersElement,
                                          "field", null);
          
                fieldElement.setAttribute("id", sortParam.getField().toString());
                fieldElement.setAttribute("order", sortParam.getOrder().toString());
               
            }
        }
    }

     private void appendAdditionalProperties(Element parentElement, Report report) {
        if (report.getAdditionalProperties() != null) { 
            Element addPropsElement = addElement(parentElement, 
                                    "additionalProperties", null);
            
            if (report.getAdditionalProperties() != null) {
                // Properties are written in the iteration order of the map's key set, each as a
                // property element with key and value attributes; each value is cast to String, so
                // only String values can be written.
                for (String propKey : report.getAdditionalProperties().keySet()) {
                    Element propertyElement = addElement(addPropsElement,
                                        "property", null);
                    
                    propertyElement.setAttribute("key", propKey);
                    propertyElement.setAttribute("value", 
                                                 (String) report.getAdditionalProperties().get(propKey));
                }
            }
        }
     }
     
     private void appendColumns(Element parentElement, Report report) {
         // Only the id of each column field is written, as its string form.
         if (report.getColumns() != null) {
             Element columnsElement = addElement(parentElement, 
                                       "columns", null);
            
             for (ReportField field : report.getColumns()) {
                 Element fieldElement = addElement(columnsElement,
                         "field", null);
                 fieldElement.setAttribute("id", field.toString());
             }
         }
     }
     
     private Element addElement(Element parent, String name, String value) {
            Element newElement = parent.getOwnerDocument().createElement(name);
            
            /*
             * In some cases there will not be a value but an element still
             * needs to be added
             */
            if (StringUtil.defined(value)) {
                newElement.setTextContent(value);   
            }
            
            // The new element is appended after any existing children, so the call order in the
            // callers fixes the order of elements in the output.
            parent.appendChild(newElement);
            return newElement;      
     }
}
