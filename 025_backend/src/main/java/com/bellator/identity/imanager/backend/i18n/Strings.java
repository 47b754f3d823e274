/*
 * Static access to localized messages from one shared resource bundle, with an overload that fills
 * the found text in with the given arguments.
 */
package com.bellator.identity.imanager.backend.i18n;

import com.bellator.common.util.AutoFormatResourceBundle;

public final class Strings {

    private static final AutoFormatResourceBundle BUNDLE =
            new AutoFormatResourceBundle("com.bellator.identity.imanager.backend.i18n.Strings");

    /**
     * The constructor is private, so the class is never instantiated and every lookup goes through
     * the static methods.
     */
    private Strings() {
    }

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }

    public static String getString(String key, Object... args) {
        return BUNDLE.getString(key, args);
    }
}
