/*
 * The element names, attribute names and enumerated attribute values of the health check result
 * XML, shared by the V1 SAX handler and the serializable writer so both spell them the same way.
 * The fields are package-private. The code that uses them maps the level strings to 3, 2 and 1 and
 * the four factor-type strings to 0 through 3.
 */
package com.bellator.identity.common.data;

/**
 * Helper class used by both the encoder and the decoder for the Health Check
 * Result.
 *
 */
public class HealthCheckResultXmlConstants
{
  /**
   * The root element; its version attribute selects the parser, and its level and time attributes
   * carry the overall result.
   */
  static final String HEALTH_RESULT_ELEMENT_NAME = "TNTHealthResult";
  static final String HEALTH_RESULT_VERSION_ATTRIBUTE_NAME = "version";
  static final String HEALTH_RESULT_V1_LEVEL_ATTRIBUTE_NAME = "level";
  static final String HEALTH_RESULT_V1_TIME_ATTRIBUTE_NAME = "time";
  static final String HEALTH_RESULT_LEVEL_HIGH_VALUE = "HIGH";
  static final String HEALTH_RESULT_LEVEL_MEDIUM_VALUE = "MEDIUM";
  static final String HEALTH_RESULT_LEVEL_LOW_VALUE = "LOW";
  static final String HEALTH_SUMMARY_V1_ELEMENT_NAME = "HealthSummary";
  static final String HEALTH_FACTOR_V1_ELEMENT_NAME = "HealthFactor";
  static final String V1_TYPE_ATTRIBUTE_NAME = "type";
  static final String HEALTH_FACTOR_V1_TYPE_ANTIVIRUS_VALUE = "AV";
  static final String HEALTH_FACTOR_V1_TYPE_ANTISPYWARE_VALUE = "AS";
  static final String HEALTH_FACTOR_V1_TYPE_FIREWALL_VALUE = "FW";
  static final String HEALTH_FACTOR_V1_TYPE_PATCHES_VALUE = "UP";
  static final String HEALTH_FACTOR_COMPONENT_EXISTING_ATTRIBUTE_NAME
      = "existing";
  static final String LEVEL_V1_ELEMENT_NAME = "Level";
  static final String HEALTH_RESULT_LEVEL_V1_NAME_ATTRIBUTE_NAME = "name";
  static final String HEALTH_RESULT_LEVEL_V1_RESULT_ATTRIBUTE_NAME = "result";
  static final String HEALTH_RESULT_LEVEL_V1_EXPECTED_ATTRIBUTE_NAME
      = "expected";
  /**
   * The V1 handler counts any result other than PASS as failed; FAIL is what the writer emits for
   * a failed level.
   */
  static final String HEALTH_RESULT_LEVEL_V1_PASSED = "PASS";
  static final String HEALTH_RESULT_LEVEL_V1_FAILED = "FAIL";
}
