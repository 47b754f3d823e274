package com.bellator.identity.common;

import com.bellator.common.util.StringUtil;

import java.io.Serializable;

/**
 * Generic service exception with localized error message
 */
public class ServiceException extends Exception implements Serializable {
    
    public static final int ERROR_CODE_NO_SUCH_METHOD = 1000;
    public static final int ERROR_CODE_INVALID_ARGUMENT = 1001;
    public static final int ERROR_CODE_DAO_ERROR = 1002;
    public static final int ERROR_CODE_OPERATION_ALREADY_IN_PROGRESS = 1003;
    public static final int ERROR_CODE_UNKNOWN_ERROR_OCCURED = 1004;
    public static final int ERROR_CODE_REMOTE_HOST_NOT_FOUND = 1005;
    public static final int ERROR_CODE_REMOTE_PERMISSION_DENIED = 1006;
    public static final int ERROR_CODE_REMOTE_CONNECTION_REFUSED = 1007;
    public static final int ERROR_CODE_MALFORMED_URL = 1008;
    public static final int ERROR_CODE_OBJECT_ALREADY_EXISTS = 1009;
    public static final int ERROR_CODE_INVALID_KEY_MATERIAL = 1010;
    public static final int ERROR_CODE_BUSY = 1011;
    
    private Object source;
    private String localizedMsg;
    private int errorCode;

    /**
     * Default constructor
     */
    public ServiceException() {
        // Nothing to do
    }

    /**
     * Constructor with just the error code
     * @param errorCode the error code
     */
    public ServiceException(int errorCode) { this(errorCode, (Throwable) null); }

    /**
     * Build an exception with the following error code
     * @param errorCode the error code
     * @param cause the cause, may be null
     */
    public ServiceException(int errorCode, Throwable cause) {
        this.errorCode = errorCode;
	// initCause may be called only once, so skipping null leaves the cause free to be set later
	// through setCause.
	if (cause != null) {
            setCause(cause);            
        }
    }
    
    /**
     * Build an exception with the following error code and localized message
     * @param errorCode the error code
     * @param localizedMessage the localized message
     */
    public ServiceException(int errorCode, String localizedMessage) {
        // This constructor sets no cause, so setCause can still attach one, but only once.
        this.errorCode = errorCode;
        this.localizedMsg = localizedMessage;
    }

    /**
     * Get the error code for this exception
     * @return an integer representing the error code
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Get the localized message for this exception
     * @return the localized message
     */
    @Override
    public String getLocalizedMessage() {
        // Order of preference: explicit localized message, then the superclass message, then a
        // text built from the error code.
        if (StringUtil.defined(this.localizedMsg)) {
            return this.localizedMsg;
        }
        String msg = super.getLocalizedMessage();
        // The shown constructors pass no message to Exception, so this fallback gives e.g.
        // "Unknown error code: 1002" for ERROR_CODE_DAO_ERROR.
        if (!StringUtil.defined(msg)) {
            msg = "Unknown error code: " + this.errorCode;
        }
        return msg;
    }
    
    public Object getSource() {
        return this.source;
    }
    
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setLocalizedMessage(String msg) {
        this.localizedMsg = msg;
    }
    
    public void setSource(Object source) {
        this.source = source;
    }

    /**
     * Throwable.initCause throws IllegalStateException if a cause is already set, including one
     * set by the constructor.
     */
    public void setCause(Throwable cause) {
        this.initCause(cause);
    }
}
