/*
 * Defines a ServiceException subtype carrying numeric error codes for the Vmsight API service; the
 * twelve codes, 2501 to 2512, match by name the twelve fault types the service interface declares.
 */
package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;

public class VmsightAPIServiceException extends ServiceException {

    public static final int ERROR_CODE_PARAMETER_NOT_SET = 2501;
    public static final int ERROR_CODE_USER_NOT_FOUND = 2502;
    public static final int ERROR_CODE_MACHINE_NOT_FOUND = 2503;
    public static final int ERROR_CODE_APPLICATION_NOT_FOUND = 2504;
    public static final int ERROR_CODE_GROUP_NOT_FOUND = 2505;
    public static final int ERROR_CODE_STATIONGROUP_NOT_FOUND = 2506;
    public static final int ERROR_CODE_CHARGE_PLAN_NOT_FOUND = 2507;
    public static final int ERROR_CODE_TIME_WINDOW_NOT_FOUND = 2508;
    public static final int ERROR_CODE_SERVICE_LEVEL_NOT_FOUND = 2509;
    public static final int ERROR_CODE_DOMAIN_NOT_FOUND = 2510;
    public static final int ERROR_CODE_POLICY_NOT_FOUND = 2511;
    public static final int ERROR_CODE_OPERATION_FAILED = 2512;

    public VmsightAPIServiceException() {

    }

    /**
     * The cast makes null resolve to the (int, Throwable) superclass constructor, so this is the
     * same as the two-argument form with no cause.
     */
    public VmsightAPIServiceException(int errorCode) {

        super(errorCode, (Throwable) null);
    }

    public VmsightAPIServiceException(int errorCode, Throwable cause) {

        super(errorCode, cause);
    }
}
