package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;

/**
 * Service exception related to functionality provided by {@link com.bellator.identity.imanager.backend.service.PolicyUpdateService}.
 */
public class PolicyUpdateServiceException extends ServiceException {


    /**
     * Error code indicating the push of the policy update failed.
     */
    public static final int ERROR_CODE_PUSH_POLICY_FAILED = 1501;

    /**
     * Error code indicating a policy snapshot could not be created.
     */
    public static final int ERROR_CODE_POLICY_SNAPSHOT_CREATION_FAILED = 1502;

    /**
     * Error code indicating a lock file exists.
     */
    public static final int ERROR_CODE_LOCK_FILE_EXISTS = 1503;


    /**
     * Constructor.
     *
     * @param errorCode Error code. Must be one of the error codes defined in this class.
     */
    public PolicyUpdateServiceException(int errorCode) {
        // The code is passed to ServiceException as is; nothing here limits it to 1501, 1502 or
        // 1503.
        super(errorCode);
    }

    /**
     * Constructor.
     *
     * @param errorCode Error code. Must be one of the error codes defined in this class.
     * @param cause Cause.
     */
    public PolicyUpdateServiceException(int errorCode, Throwable cause) {
        // Passes the cause up with the code, so the underlying failure stays attached to the error
        // code callers see.
        super(errorCode, cause);
    }
}
