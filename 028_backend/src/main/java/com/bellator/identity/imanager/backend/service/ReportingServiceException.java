/*
 * An exception for reporting failures that carries a numeric error code together with a localized
 * message or a cause; each constructor hands these to ServiceException.
 */
package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;

public class ReportingServiceException extends ServiceException {

    /**
     * Two error codes for failures to read and to write a report.
     */
    public static final int ERROR_CODE_REPORT_READ_FAILED = 2101;
    public static final int ERROR_CODE_REPORT_WRITE_FAILED = 2102;
 
    public ReportingServiceException() {
    }

    public ReportingServiceException(int errorCode, 
    	String localizedMessage) {
        super(errorCode, localizedMessage);
    }

    public ReportingServiceException(int errorCode,
            Throwable cause) {
	super(errorCode, cause);
    }

    public ReportingServiceException(int errorCode) {
	super(errorCode);
    }
}
