/*
 * Reports reporting failures as message keys into one fixed resource bundle, each constructor
 * handing the key, optional arguments and optional cause to I18NException.
 */
package com.bellator.identity.common.reporting;

import com.bellator.common.i18n.I18NException;

/**
 * An I18N-capable exception that Reporting can throw.
 */
public class ReportException extends I18NException {
    private static final long serialVersionUID = -9135965500812954743L;

    /**
     * All four constructors pass this same bundle name, so callers supply only the key.
     */
    private static final String REPORT_BUNDLE = "com.bellator.identity.common.reporting.Strings";

    public ReportException(String key) {
        super(REPORT_BUNDLE, key);
    }

    public ReportException(String key, Object[] args) {
        super(REPORT_BUNDLE, key, args);
    }

    public ReportException(String key, Throwable cause) {
        super(REPORT_BUNDLE, key, cause);
    }

    public ReportException(String key, Object[] args, Throwable cause) {
        super(REPORT_BUNDLE, key, args, cause);
    }

}
