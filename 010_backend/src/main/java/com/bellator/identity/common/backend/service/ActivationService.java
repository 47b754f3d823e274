/*
 * Declares the activation SOAP contract as a document/literal bare service in a fixed namespace,
 * with five operations that each add an argument or a richer result over the one before. The
 * action, part and result names form the wire contract, so renaming them breaks existing callers
 * even if the Java names stay the same.
 */
package com.bellator.identity.common.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.CollectorRegistrationResponse;
import com.bellator.identity.common.data.FileUpdateJob;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(
        targetNamespace = "http://www.bellator.com/identity/common/backend", 
        name = "ActivationService"
)
@SOAPBinding(
        style = SOAPBinding.Style.DOCUMENT, 
        use = SOAPBinding.Use.LITERAL, 
        parameterStyle = SOAPBinding.ParameterStyle.BARE
)
public interface ActivationService {

    /**
     * Returns nothing, so callers of this oldest form get no version back.
     */
    @WebMethod(action = "activate")
    public void activate(@WebParam(name = "updateJob") FileUpdateJob updateJob) throws ServiceException;
    
    @WebMethod(action = "activateV2")
    public @WebResult(name = "version") String activateV2(@WebParam(name = "updateJob") FileUpdateJob updateJob) throws ServiceException;
    
    /**
     * The part name here is hubIporName, while V4 and V5 use hubIpOrName; callers send the exact
     * spelling, so each must stay as it is.
     */
    @WebMethod(action = "activateV3")
    public @WebResult(name = "version") String activateV3(@WebParam(name = "updateJob") FileUpdateJob updateJob, @WebParam(name = "hubIporName") String hubIpOrName) throws ServiceException;
    
    @WebMethod(action = "activateV4")
    public @WebResult(name = "version") String activateV4(@WebParam(name = "updateJob") FileUpdateJob updateJob, @WebParam(name = "hubIpOrName") String hubIpOrName, @WebParam(name = "dbIpOrName") String dbIpOrName) throws ServiceException;

    /**
     * The result part is named response rather than version and carries the version together with
     * the collector flags.
     */
    @WebMethod(action = "activateV5")
    public @WebResult(name = "response") CollectorRegistrationResponse activateV5(@WebParam(name = "updateJob") FileUpdateJob updateJob, @WebParam(name = "hubIpOrName") String hubIpOrName, @WebParam(name = "dbIpOrName") String dbIpOrName) throws ServiceException;

}
