package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;

///////////////////////////////////////////////////////////////////////////////
// SchedulerServiceException.java : SchedulerServiceException class
///////////////////////////////////////////////////////////////////////////////
/**
 * This class redefines the ServiceException class and allows the use of 
 * a Service Exception to be thrown from the Scheduler class.
 *
 */
public class SchedulerServiceException extends ServiceException {

    /**
     * These are compile-time constants, so code compiled against them keeps the old numbers until
     * rebuilt. The block runs 1801 to 1807 without gaps, so a new code takes 1808 rather than
     * reusing a number.
     */
    public static final int ERROR_CODE_FAILED_TO_START_SCHEDULER = 1801;
    public static final int ERROR_CODE_FAILED_TO_STOP_SCHEDULER = 1802;
    public static final int ERROR_CODE_FAILED_TO_DETERMINE_SCHEDULER_STATUS = 1803;
    public static final int ERROR_CODE_FAILED_TO_CREATE_SCHEDULED_JOB = 1804;    
    public static final int ERROR_CODE_FAILED_TO_REMOVE_SCHEDULED_JOB = 1805;
    public static final int ERROR_CODE_FAILED_TO_SCHEDULE_JOB = 1806;
    public static final int ERROR_CODE_FAILED_TO_OBTAIN_JOB_LIST = 1807;
    
 
    /**
     * Creates a new instance of SchedulerServiceException with the specified error code.
     * @param errorCode the error code.
     */
    public SchedulerServiceException(int errorCode) {
        // No cause is recorded here. Use the two-argument form when wrapping a caught exception.
        super(errorCode);
    }

    /**
     * Constructs an instance of SchedulerServiceException with the specified error code and cause.
     * @param errorCode the error code.
     * @param cause the cause.
     */
    public SchedulerServiceException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }


}
/* vim: set sw=8 expandtab: */
