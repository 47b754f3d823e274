package com.bellator.identity.common.backend.service;

import com.bellator.identity.common.ServiceException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The privileged end of the activation: {@link ActivationService} calls it over SOAP on the
 * loopback address once the update job has been written.
 */
@WebService(
        targetNamespace = "http://www.bellator.com/identity/common/backend",
        name = "ActivationCommandService"
)
@SOAPBinding(
        style = SOAPBinding.Style.DOCUMENT,
        use = SOAPBinding.Use.LITERAL,
        parameterStyle = SOAPBinding.ParameterStyle.BARE
)
public interface ActivationCommandService {

    @WebMethod(action = "finishActivation")
    public void finishActivation(@WebParam(name = "hubIpOrName") String hubIpOrName, @WebParam(name = "dbIpOrName") String dbIpOrName) throws ServiceException;

}
