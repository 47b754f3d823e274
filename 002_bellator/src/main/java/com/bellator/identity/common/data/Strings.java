/*
 * Gives static access to one localized text bundle, an AutoFormatResourceBundle built from
 * BUNDLE_NAME when the class loads. The package constants for audit separators and for the Any and
 * N/A labels are looked up once, during that same class initialisation. After that, both getString
 * overloads delegate to the shared bundle.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.AutoFormatResourceBundle;

public final class Strings {

// Constants

    static final String BUNDLE_NAME = "com.bellator.identity.common.data.Strings";

    /**
     * Must stay declared above the text constants. Static fields initialise in source order, and
     * those constants call getString, which would otherwise see a null bundle.
     */
    private static final AutoFormatResourceBundle BUNDLE =
                                          new AutoFormatResourceBundle(BUNDLE_NAME);

/******************************************************************************************
 * Text constants.
 *****************************************************************************************/

    static final String EMPTY_MULTIVALUE_SEPARATOR_VALUE = getString(
                                            "Common.EmptyMultiValue.Audit.Message" );

    static final String MULTIVALUE_SEPARATOR_AUDIT_VALUE = getString(
                                            "Common.MultiValue.Separator.Audit.Message" );

    static final String ANY_VALUE = getString("Common.Any.Name");
    static final String NA_VALUE  = getString("Common.NA.Name");

/******************************************************************************************
 * Utility Methods
 *****************************************************************************************/

    private Strings() {
    }

    public static String getString(String key) {
        return BUNDLE.getString( key );
    }

    /**
     * Overload that also passes the args array to the bundle's getString along with the key.
     */
    public static String getString(String key, Object[] args) {
        return BUNDLE.getString( key, args );
    }
}
