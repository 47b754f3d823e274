/*
 * Names the XML elements, attributes and fixed attribute values of a system health parameters
 * document, plus the schema version numbers the decoder accepts. The decoder in this package
 * checks the root element name, reads the version element and compares the parsed version against
 * SCHEMA_VERSION_1_1 to choose its decode strategy. The string names are package-private, so only
 * classes in this package can read them. The schema versions are public.
 */
package com.bellator.identity.common.data;

/**
 * Holds only static constants and has no instance state.
 */
public final class SystemHealthCheckConfigurationXmlConstants {
    
    /**
     * Any parsed version at or below 1.1, including 1.0, goes down the same version-1 decode path
     * in the decoder.
     */
    public static final float SCHEMA_VERSION_1 = 1.0f;
    
    /**
     * The decoder compares against this with <=, and Float.parseFloat("1.1") gives the same float
     * as the literal 1.1f, so a document saying "1.1" is accepted while "1.2" is rejected.
     */
    public static final float SCHEMA_VERSION_1_1 = 1.1f;
    
    /**
     * The decoder throws IllegalArgumentException when the document's root element has any other
     * name.
     */
    static final String TNT_HEALTH_PARAMS_ELEMENT_NAME = "tntHealthParams";
    /**
     * The decoder takes the first element with this name anywhere under the root, not only a
     * direct child.
     */
    static final String TNT_HEALTH_PARAMS_VERSION_ELEMENT_NAME = "version";
    /**
     * XML names are case sensitive, so each string here must match the document's spelling
     * exactly, including the lowercase "active" beside the capitalised attributes.
     */
    static final String TNT_HEALTH_PARAMS_HEALTH_OPTIONS_ELEMENT_NAME = "HealthOptions";
    static final String TNT_HEALTH_PARAMS_HEALTH_OPTIONS_CHECK_INTERVAL_ATTRIBUTE_NAME = "CheckInterval";
    static final String TNT_HEALTH_PARAMS_HEALTH_OPTIONS_LAST_MODIFY_TIME_ATTRIBUTE_NAME = "LastModifyTime";
    static final String TNT_HEALTH_PARAMS_HEALTH_OPTIONS_MGR_INTERVAL_ATTRIBUTE_NAME = "MgrInterval";
    static final String TNT_HEALTH_PARAMS_HEALTH_OPTIONS_MGR_INTERVAL_UNIT_ATTRIBUTE_NAME = "MgrIntervalUnit";
    static final String TNT_HEALTH_PARAMS_HEALTH_OPTIONS_ACTIVE_ATTRIBUTE_NAME = "active";
    
    /**
     * The type attribute of this element holds one of the three OS names below.
     */
    static final String OS_ELEMENT_NAME = "OS";
    static final String OS_TYPE_ATTRIBUTE_NAME = "type";
    static final String OS_WINDOWS_NAME = "windows";
    static final String OS_OSX_NAME = "osx";
    static final String OS_LINUX_NAME = "linux";
    
    /**
     * These three values are expected in the name attribute of a HealthLevel element.
     */
    static final String HEALTH_LEVEL_HIGH_NAME = "high";
    static final String HEALTH_LEVEL_MEDIUM_NAME = "medium";
    static final String HEALTH_LEVEL_LOW_NAME = "low";
    static final String HEALTH_LEVEL_ELEMENT_NAME = "HealthLevel";
    static final String HEALTH_LEVEL_NAME_ATTRIBUTE_NAME = "name";
    
    /**
     * The scan and update attributes use a lowercase "l" in "last", unlike the capitalised active
     * and threat names.
     */
    static final String ANTIVIRUS_TABLE_ELEMENT_NAME = "AVTable";
    static final String ANTIVIRUS_ACTIVE_ATTRIBUTE_NAME = "AVActive";
    static final String ANTIVIRUS_RTP_ACTIVE_ATTRIBUTE_NAME = "AVRTPActive";
    static final String ANTIVIRUS_THREAT_ATTRIBUTE_NAME = "AVThreat";
    static final String ANTIVIRUS_MINUTES_SINCE_LAST_SCAN_ATTRIBUTE_NAME = "AVlastscan";
    static final String ANTIVIRUS_MINUTES_SINCE_LAST_UPDATE_ATTRIBUTE_NAME = "AVlastupdate";
    static final String ANTIVIRUS_PRODUCT_TABLE_ELEMENT_NAME = "AV";
    
    /**
     * These mirror the antivirus names with an "AS" prefix in place of "AV".
     */
    static final String ANTISPYWARE_TABLE_ELEMENT_NAME = "ASTable";
    static final String ANTISPYWARE_ACTIVE_ATTRIBUTE_NAME = "ASActive";
    static final String ANTISPYWARE_RTP_ACTIVE_ATTRIBUTE_NAME = "ASRTPActive";
    static final String ANTISPYWARE_THREAT_ATTRIBUTE_NAME = "ASThreat";
    static final String ANTISPYWARE_MINUTES_SINCE_LAST_SCAN_ATTRIBUTE_NAME = "ASlastscan";
    static final String ANTISPYWARE_MINUTES_SINCE_LAST_UPDATE_ATTRIBUTE_NAME = "ASlastupdate";
    static final String ANTISPYWARE_PRODUCT_TABLE_ELEMENT_NAME = "AS";
    
    /**
     * Each interval comes as a pair: a value attribute and a separate unit attribute.
     */
    static final String MGR_LAST_SCAN_INTERVAL_ATTRIBUTE_NAME = "MgrLastScanInterval";
    static final String MGR_LAST_SCAN_INTERVAL_UNIT_ATTRIBUTE_NAME = "MgrLastScanIntervalUnit";
    static final String MGR_LAST_UPDATE_INTERVAL_ATTRIBUTE_NAME = "MgrLastUpdateInterval";
    static final String MGR_LAST_UPDATE_INTERVAL_UNIT_ATTRIBUTE_NAME = "MgrLastUpdateIntervalUnit";
    
    /**
     * "name" and "version" are the same strings as the HealthLevel name attribute and the version
     * element, so which one is meant depends on the element being read.
     */
    static final String PRODUCT_VENDOR_ATTRIBUTE_NAME = "vendor";
    static final String PRODUCT_NAME_ATTRIBUTE_NAME = "name";
    static final String PRODUCT_VERSION_ATTRIBUTE_NAME = "version";
    
    static final String FIREWALL_TABLE_ELEMENT_NAME = "FWTable";
    static final String FIREWALL_ACTIVE_ATTRIBUTE_NAME = "FWActive";
    static final String FIREWALL_PRODUCT_TABLE_ELEMENT_NAME = "FW";
    
    /**
     * The remediation element is written as "HealthResult" in the document.
     */
    static final String REMEDIATION_ELEMENT_NAME = "HealthResult";
    static final String REMEDIATION_MESSAGE_ELEMENT_NAME = "Message";
    static final String REMEDIATION_MESSAGE_POPUP_ATTRIBUTE_NAME = "PopUp";
    static final String REMEDIATION_BROWSER_ELEMENT_NAME = "Browser";
    static final String REMEDIATION_BROWSER_URL_ATTRIBUTE_NAME = "url";
    static final String REMEDIATION_BROWSER_URL_POPUP_ATTRIBUTE_NAME = "PopUp";
    /**
     * A restriction can give a single address, a range or a CIDR block, each in its own attribute.
     */
    static final String REMEDIATION_RESTRICT_IP_ELEMENT_NAME = "RestrictIP";
    static final String REMEDIATION_RESTRICT_IP_IP_ATTRIBUTE = "ip";
    static final String REMEDIATION_RESTRICT_IP_IP_RANGE_ATTRIBUTE = "ipRange";
    static final String REMEDIATION_RESTRICT_IP_CIDR_ATTRIBUTE = "cidr";
    
    /**
     * Holds the automatic update setting and whether patches have been applied.
     */
    static final String OS_PATCH_CHECK_ELEMENT_NAME = "OSPatch";
    static final String OS_PATCH_CHECK_AUTO_UPDATE_ATTRIBUTE_NAME = "autoUpdates";
    static final String OS_PATCH_CHECK_PATCHES_APPLIED_ATTRIBUTE_NAME = "patchesApplied";

}
