package com.bellator.identity.common.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.AbstractGatewayNotificationMessage;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Runs on the manager: the gateways (collectors) tell it that they are online or ask it to
 * register them.
 */
@WebService(
        name = "GatewayNotificationService",
        targetNamespace = "http://www.bellator.com/identity/common/backend")
@SOAPBinding(
        style = SOAPBinding.Style.DOCUMENT,
        use = SOAPBinding.Use.LITERAL,
        parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface GatewayNotificationService {

    @WebMethod(action = "notify")
    void notify(@WebParam(name = "message") AbstractGatewayNotificationMessage message)
            throws ServiceException;
}
