/*
 * Exposes one shared DatabaseStrings instance through getInstance, built from
 * DatabaseStrings.properties, which is looked up relative to this class's package.
 */
package com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc;

import com.bellator.common.util.AutoFormatResourceBundle;

import java.io.IOException;

public class DatabaseStrings extends AutoFormatResourceBundle {
    private static final String PROP_FILE_NAME = "DatabaseStrings.properties";

    private static DatabaseStrings THE_INSTANCE = null;
    static {
        try {
            THE_INSTANCE = new DatabaseStrings();
        } catch (IOException e) {
            System.err.println("Could not find DatbaseStrings.properties");
            // An IOException while loading the properties ends the whole JVM with status -1 during
            // class initialisation.
            System.exit(-1);
        }
    }

    private DatabaseStrings() throws IOException {
        super(DatabaseStrings.class.getResourceAsStream(PROP_FILE_NAME));
    }

    public final static DatabaseStrings getInstance() {
        return THE_INSTANCE;
    }
}
