package com.bellator.identity.imanager.backend.server.registration.util;

import com.bellator.identity.common.data.AbstractObject;

/**
 * Base class for {@link UpdateRequestHandler} implementations.
 *
 */
public abstract class AbstractUpdateRequestHandlerImpl extends AbstractObject
        implements UpdateRequestHandler
{
}
