package com.bellator.identity.common;

import com.bellator.common.util.StringUtil;

import java.io.Serializable;

/**
 * An exception class for external service invocation errors.
 */

public class ServiceException extends Exception implements Serializable {

        /**
         * Codes run from 1000 to 1011 with no gaps. The default constructor leaves errorCode at 0,
         * which matches none of them.
         */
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
         * The default constructor initializes a ServiceException to its
         * initial state with no error code, message, nor cause.
         */
        public ServiceException() {}
       
        public ServiceException(int errorCode) {
                // The cast is needed because a bare null matches both the Throwable and String
                // constructors, and the call would not compile.
                this(errorCode, (Throwable)null);
        }
        
        public ServiceException(int errorCode, Throwable cause) {
                this.errorCode = errorCode;
                
                // initCause may be called only once, even with null, so skipping null keeps
                // setCause usable later.
                if (cause != null) {
                        setCause(cause);
                }
        }
        
        public ServiceException(int errorCode, String localizedMessage) {
                this.errorCode = errorCode;
                this.localizedMsg = localizedMessage;
        }

        /**
         * Returns the numeric identifier for this ServiceException.
         * 
         * @return The error code as an int.
         */
        public int getErrorCode() {
                return errorCode;
        }

        /**
         * Returns a human-readable localized message corresponding to this
         * ServiceException.
         * 
         * @return A String containing the message.
         */
        @Override
        public String getLocalizedMessage() {
                // Message order: the explicit message, then the superclass message, then the
                // cause's message, then a fallback. With no message or cause, code 1005 yields
                // "Unknown error code: 1005".
                if (StringUtil.defined(localizedMsg)) {
                        return localizedMsg;
                }
                
                // No constructor here passes a message to Exception, so this is null unless
                // getMessage is overridden.
                String msg = super.getLocalizedMessage();
                
                if (msg == null && getCause() != null) {
                        msg = getCause().getLocalizedMessage();
                }
                
                if (!StringUtil.defined(msg)) {
                        msg = "Unknown error code: "+errorCode;
                }
                
                return msg;
        }
        
        public Object getSource() {
                return source;
        }

        /**
         * Sets the error code for this ServiceException.
         * 
         * @param errorCode
         *            The int error code.
         */
        public void setErrorCode(int errorCode) {
                this.errorCode = errorCode;
        }

        /**
         * Sets the human-readable localized message for this Exception.
         * 
         * @param msg
         *            The message as a String.
         */
        public void setLocalizedMessage(String msg) {
                this.localizedMsg = msg;
        }
        
        public void setSource(Object source) {
                this.source = source;
        }
        
        /**
         * This throws IllegalStateException if a cause was already set, including by a
         * constructor.
         */
        public void setCause(Throwable cause) {
                initCause(cause);
        }
}
