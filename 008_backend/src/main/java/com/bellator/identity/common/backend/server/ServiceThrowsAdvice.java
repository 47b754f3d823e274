/*
 * Logs every exception that a Spring-advised method throws, then rethrows a ServiceException. If
 * the exception already is one, it is rethrown as it is. Otherwise a new one is thrown with the
 * exception as its cause and code 1001 for IllegalArgumentException, 1002 for DataAccessException,
 * or 1004 for anything else.
 */
package com.bellator.identity.common.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.ServiceException;

import org.springframework.aop.ThrowsAdvice;
import org.springframework.dao.DataAccessException;

public class ServiceThrowsAdvice
        extends LoggingObject
        implements ThrowsAdvice {

    public void afterThrowing(Exception ex) throws Throwable {

        error("Service threw exception during execution", ex);

        if(ex instanceof ServiceException) {
            throw ex;
        } else if(ex instanceof IllegalArgumentException) {
            throw new ServiceException(1001, ex);
        } else if(ex instanceof DataAccessException) {
            throw new ServiceException(1002, ex);
        } else {
            throw new ServiceException(1004, ex);
        }
    }
}
