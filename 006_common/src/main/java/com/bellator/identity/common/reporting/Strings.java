package com.bellator.identity.common.reporting;

import com.bellator.common.util.AutoFormatResourceBundle;

/**
 * Localized strings for the reporting package.
 *
 */
class Strings {

    /** The bundle. */
    static final AutoFormatResourceBundle BUNDLE = new AutoFormatResourceBundle(Strings.class.getName());
}
