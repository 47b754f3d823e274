package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;

/**
 * An exception class for service exceptions related to importing of virtual
 * management systems.
 */
public final class VirtualManagementSystemImportServiceException
        extends ServiceException {
    
    /**
     * An error code for a condition where the import service was queried for
     * the status of an import that does not exist.
     */
    public static final int ERROR_CODE_NO_STATUS_FOUND_FOR_IDENTIFIER = 2301;

    /**
     * An error code for a condition where an invalid virtual management system
     * import identifier was given.
     */
    public static final int ERROR_CODE_INVALID_VMS_IMPORT_IDENTIFIER = 2302;

    /**
     * Creates a new exception.
     */
    public VirtualManagementSystemImportServiceException() {
        // No error code is supplied, so neither constant above is set by this form.
        super();
    }
    
    /**
     * Creates a new exception with the specified error code.
     * 
     * @param errorCode the error code
     */
    public VirtualManagementSystemImportServiceException(int errorCode) {
        // The code is handed to ServiceException unchecked here, so any int is accepted, not only
        // the 2301 and 2302 constants declared in this class.
        super(errorCode);
    }
    
    /**
     * Creates a new exception with the specified error code and cause.
     * 
     * @param errorCode the error code
     * @param cause the cause of this exception
     */
    public VirtualManagementSystemImportServiceException(int errorCode,
                                                       Throwable cause) {
        super(errorCode, cause);
    }
    
    /**
     * Creates a new exception with the specified error and local message.
     * 
     * @param errorCode the error code
     * @param localizedMessage the localized message
     */
    public VirtualManagementSystemImportServiceException(int errorCode,
                                                       String localizedMessage) {
        // The message is passed through as given, alongside the code, and no localisation happens
        // in this class.
        super(errorCode, localizedMessage);
    }
}
