package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.NetauditDescriptor;
import com.bellator.identity.common.data.NetauditStatusV2;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Receives the audit data files that the gateways record. A gateway authenticates with its system
 * ID as the user name and, as the password, its zero-padded system ID signed with its private key
 * (Base64).
 */
@WebService(name = "NetauditService",
    targetNamespace = "http://www.bellator.com/identity/imanager/backend")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT,
    use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface NetauditService {

    /**
     * Checks and takes in one audit file before returning.
     */
    @WebMethod(action = "processSingleNetaudit")
    void processSingleNetaudit(@WebParam(name = "descriptor") NetauditDescriptor descriptor,
            @WebParam(name = "netauditData") DataHandler data) throws ServiceException;

    /**
     * Takes in one audit file in the background. Its parts are named apart from the synchronous
     * operation's, so that each body names its operation.
     * 
     * @return the ID under which {@link #getAsyncNetauditStatus(String)} reports on it
     */
    @WebMethod(action = "processSingleNetauditAsync")
    @WebResult(name = "id")
    String processSingleNetauditAsync(@WebParam(name = "asyncDescriptor") NetauditDescriptor descriptor,
            @WebParam(name = "asyncNetauditData") DataHandler data) throws ServiceException;

    /**
     * @return the status of a file sent through processSingleNetauditAsync: an end time of 0
     *         while it is processed, and the error if it failed; null for an unknown ID
     */
    @WebMethod(action = "getAsyncNetauditStatus")
    @WebResult(name = "status")
    NetauditStatusV2 getAsyncNetauditStatus(@WebParam(name = "id") String id) throws ServiceException;
}
