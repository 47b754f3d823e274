/*
 * Declares the SOAP contract of a host registration web service in namespace urn:TNT/IManager/CA,
 * so callers depend on these operations rather than on an implementation. Every operation binds
 * its inputs to the named XML parameters, also receives the XFire MessageContext and reports
 * failure as ServiceException; all but one return a string published as the certificate element.
 */
package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.codehaus.xfire.MessageContext;

@WebService(
targetNamespace = "urn:TNT/IManager/CA", 
name = "IHostRegistrationService"
)
public interface IHostRegistrationService {
	
    @WebMethod
    @WebResult(name = "certificate")
    public String getUpdates(@WebParam(name = "crypt-str") String cryptStr, MessageContext ctx) throws ServiceException;
    
    /**
     * Adds a stats-pending integer ahead of the crypt-str value that getUpdates takes alone; each
     * version is a separate operation, so changing one signature leaves clients of the others
     * untouched.
     */
    @WebMethod
    @WebResult(name = "certificate")
    public String getUpdatesV2(@WebParam(name = "stats-pending") int statsCodes, @WebParam(name = "crypt-str") String cryptStr, MessageContext ctx) throws ServiceException;
    
    /**
     * Extends the V2 inputs with a comp-str parameter placed between stats-pending and crypt-str.
     */
    @WebMethod
    @WebResult(name = "certificate")
    public String getUpdatesV3(@WebParam(name = "stats-pending") int statsCodes, @WebParam(name = "comp-str") String compStr, @WebParam(name = "crypt-str") String cryptStr, MessageContext ctx) throws ServiceException;

    @WebMethod
    @WebResult(name = "certificate")
    public String register(@WebParam(name = "request") String request, MessageContext ctx) throws ServiceException;
    
    @WebMethod
    @WebResult(name = "certificate")
    public String registerV3(@WebParam(name = "request") String request, MessageContext ctx) throws ServiceException;
    
    @WebMethod
    @WebResult(name = "certificate")
    public String registerV4(@WebParam(name = "request") String request, MessageContext ctx) throws ServiceException;
    
    /**
     * The Vm operations mirror register, registerV3 and registerV4 one to one, each taking a
     * single request string.
     */
    @WebMethod
    @WebResult(name = "certificate")
    public String registerVm(@WebParam(name = "request") String request, MessageContext ctx) throws ServiceException;
    
    @WebMethod
    @WebResult(name = "certificate")
    public String registerVmV3(@WebParam(name = "request") String request, MessageContext ctx) throws ServiceException;
    
    @WebMethod
    @WebResult(name = "certificate")
    public String registerVmV4(@WebParam(name = "request") String request, MessageContext ctx) throws ServiceException;
    
    @WebMethod
    @WebResult(name = "certificate")
    public String sign(@WebParam(name = "request") String request, MessageContext ctx) throws ServiceException;
    
    @WebMethod
    @WebResult(name = "certificate")
    public String update(@WebParam(name = "sid") String sid, MessageContext ctx) throws ServiceException;
	
    /**
     * The only operation returning an int, published as the updates element and keyed by version
     * and sid instead of a request.
     */
    @WebMethod
    @WebResult(name = "updates")
    public int updatesAvailable(@WebParam(name = "version") String version, @WebParam(name = "sid") String sid, MessageContext ctx) throws ServiceException;
}
