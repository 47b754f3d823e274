/*
 * Spring throws advice that logs each Exception a service throws and turns it into a
 * ServiceException with a numeric code. Exceptions that are already ServiceExceptions pass through
 * unchanged.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.imanager.backend.dao.data.ObjectAlreadyExistsException;

import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.ThrowsAdvice;
import org.springframework.dao.DataAccessException;

/**
 * A general throws advice for services.
 */
public class ServiceThrowsAdvice implements ThrowsAdvice {


    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Convert all unexpected exceptions to ServiceException.
     *
     * @param ex the exception thrown by the service
     * @throws Throwable the throwable
     */
    public void afterThrowing(Exception ex) throws Throwable {

        // Logging happens before mapping, so the original exception is recorded even when it is
        // wrapped below.
        log.error("Service threw exception during execution", ex);

        if (ex instanceof ServiceException) {
            throw ex;
        }

        if (ex instanceof DataAccessException) {
            // Checked only inside the DataAccessException branch. For example, a
            // DataAccessException whose cause is a Hibernate ConstraintViolationException gets
            // code 1009, and any other DataAccessException gets 1002.
            if (ex instanceof ObjectAlreadyExistsException || ex.getCause() instanceof ConstraintViolationException) {
                throw new ServiceException(1009, ex);
            } else {
                throw new ServiceException(1002, ex);
            }
        }

        // Any remaining Exception becomes code 1004, with the original kept as the cause.
        throw new ServiceException(1004, ex);
    }
}
