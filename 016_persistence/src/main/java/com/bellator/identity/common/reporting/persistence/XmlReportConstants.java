/*
 * Element and attribute names of the XML report format; XmlReportReader matches element names
 * against them case-sensitively, so changing a value changes which documents parse.
 */
package com.bellator.identity.common.reporting.persistence;

final class XmlReportConstants
{
  /**
   * Root element; the reader requires its page, pageSize, wantTotalCount and immutable attributes,
   * while allowRollupData and type are optional.
   */
  static final String REPORT_ELEMENT_NAME = "tnt_report";
  static final String REPORT_ELEMENT_PAGE_ATTRIBUTE_NAME = "page";
  static final String REPORT_ELEMENT_PAGE_SIZE_ATTRIBUTE_NAME = "pageSize";
  static final String REPORT_ELEMENT_WANT_TOTAL_COUNT_ATTRIBUTE_NAME = "wantTotalCount";
  static final String REPORT_ELEMENT_ALLOW_ROLLUP_ATTTRIBUTE_NAME = "allowRollupData";
  static final String REPORT_ELEMENT_IMMUTABLE_ATTRIBUTE_NAME = "immutable";
  static final String REPORT_ELEMENT_TYPE_ATTTRIBUTE_NAME = "type";
  
  static final String ID_ELEMENT_NAME = "id";
  static final String NAME_ELEMENT_NAME = "name";
  static final String DESCRIPTION_ELEMENT_NAME = "description";
  static final String EXTERNAL_SOURCE_ELEMENT_NAME = "externalSource";
  
  static final String COLUMNS_ELEMENT_NAME = "columns";
  /**
   * Shared by columns, sort parameters and report parameters; the enclosing element decides which
   * list a field joins.
   */
  static final String FIELD_ELEMENT_NAME = "field";
  static final String FIELD_ID_ATTRIBUTE_NAME = "id";
  
  static final String SORT_PARAMETERS_ELEMENT_NAME = "sortParameters";
  static final String SORT_PARAMETERS_FIELD_ELEMENT_ORDER_ATTRIBUTE_NAME = "order";
  
  static final String ADDITIONAL_PROPERTIES_ELEMENT_NAME = "additionalProperties";
  static final String PROPERTY_ELEMENT_NAME = "property";
  static final String PROPERTY_ELEMENT_KEY_ATTRIBUTE_NAME = "key";
  static final String PROPERTY_ELEMENT_VALUE_ATTRIBUTE_NAME = "value";
  
  static final String PARAMETERS_ELEMENT_NAME = "parameters";
  static final String PARAMETER_FIELD_ELEMENT_ID_ATTRIBUTE_NAME = "id";
  static final String PARAMETER_FIELD_ELEMENT_OPERATOR_ATTRIBUTE_NAME = "operation";
  /**
   * Each value's text is collected; one value is set on the parameter as itself, several as an
   * array.
   */
  static final String VALUE_ELEMENT_NAME = "value";
  
  /**
   * Opens a nested report that becomes the data source of its enclosing report.
   */
  static final String DATASOURCE_ELEMENT_NAME = "dataSource";

}
