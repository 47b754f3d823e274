/*
 * Serializable contract for objects with a logging level, using the constants from LOGGING_UNKNOWN
 * (0) to LOGGING_ALL (3).
 */
package com.bellator.identity.common.data;

import java.io.Serializable;

public interface LoggingAware extends Serializable {

    public static final int LOGGING_UNKNOWN = 0;
    public static final int LOGGING_NONE = 1;
    public static final int LOGGING_SOME = 2;
    public static final int LOGGING_ALL = 3;

    void setLoggingLevel(int loggingLevel);

    int getLoggingLevel();
}
