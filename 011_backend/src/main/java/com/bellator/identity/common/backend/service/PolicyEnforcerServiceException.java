/*
 * ServiceException subtype for policy enforcement failures, carrying one of the numeric codes
 * defined here, all in the 1601 to 1612 range. The codes sit above the generic 1001 that the
 * services here use for null or invalid arguments and members.
 */
package com.bellator.identity.common.backend.service;

import com.bellator.identity.common.ServiceException;

public class PolicyEnforcerServiceException extends ServiceException {

    public static final int ERROR_CODE_POLICY_TEMPLATE_FILE_NOT_FOUND = 1601;

    public static final int ERROR_CODE_POLICY_TEMPLATE_FILE_READ_ERROR = 1602;

    /**
     * Thrown by PolicyEnforcerCommandServiceImpl.processPolicyPush when its lock is already held,
     * before any file is read.
     */
    public static final int ERROR_CODE_LOCK_FILE_EXISTS = 1603;

    public static final int ERROR_CODE_UNKNOWN_ASSET_TYPE = 1604;

    public static final int ERROR_CODE_UNKNOWN_DOMAIN_MEMBER_TYPE = 1605;

    public static final int ERROR_CODE_TEMP_FILE_IO_EXCEPTION = 1606;

    public static final int ERROR_CODE_COMMAND_EXECUTION_FAILED = 1607;

    public static final int ERROR_CODE_POLICY_FILE_DELETE_FAILED = 1608;

    public static final int ERROR_CODE_TEMP_FILE_RENAME_FAILED = 1609;

    public static final int ERROR_CODE_RECOVERY_COMMAND_EXECUTION_FAILED = 1610;

    public static final int ERROR_CODE_FILE_DELETE_FAILED = 1611;

    public static final int ERROR_CODE_META_FILE_IO_EXCEPTION = 1612;


    public PolicyEnforcerServiceException(int errorCode) {
        super(errorCode);
    }

    /**
     * Keeps the underlying exception as the cause alongside the code.
     */
    public PolicyEnforcerServiceException(int errorCode, Throwable cause) {
        super(errorCode,cause);
    }

}
