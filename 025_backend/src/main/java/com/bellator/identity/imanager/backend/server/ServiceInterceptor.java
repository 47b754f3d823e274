/*
 * Brackets each intercepted call with the target's beforeCall and afterCall hooks when the target
 * implements Service, and logs and then rethrows anything thrown along the way. Other targets are
 * only traced and proceeded.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.imanager.backend.service.Service;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Method interceptor that notifies Service targets before and after each call
 * and logs any error thrown by the call.
 */
@SuppressWarnings({"CanBeFinal", "unused"})
public class ServiceInterceptor extends LoggingObject implements MethodInterceptor {

    public Object invoke(MethodInvocation invocation) throws Throwable {
        boolean isService = (invocation.getThis() instanceof Service);

        if (isTraceEnabled()) {
            trace("Calling method: " + invocation + ", isService: " + isService);
        }
        try {

            // beforeCall sits inside the try, so if it throws, the error is logged and rethrown
            // and afterCall still runs in the finally block.
            if (isService) {
                ((Service) invocation.getThis()).beforeCall(invocation);
            }

            return invocation.proceed();
        } catch (Throwable t) {
            error("Error encountered", t);
            // The same throwable is rethrown, so callers see the original exception type.
            throw t;
        } finally {
            if (isService) {
                ((Service) invocation.getThis()).afterCall(invocation);
            }
        }
    }
}
