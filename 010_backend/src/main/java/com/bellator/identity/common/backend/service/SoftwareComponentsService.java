/*
 * Publishes one SOAP operation in document/literal bare style, so the returned container forms the
 * whole response body under the element name appliedPatches.
 */
package com.bellator.identity.common.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.SoftwarePackageContainer;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The software packages applied to the appliance.
 */
@WebService(
        name = "SoftwareComponentsService",
        targetNamespace = "http://www.bellator.com/identity/common/backend")
@SOAPBinding(
        style = SOAPBinding.Style.DOCUMENT,
        use = SOAPBinding.Use.LITERAL,
        parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface SoftwareComponentsService {

    /**
     * Takes no input, and any failure reaches the caller as ServiceException.
     */
    @WebMethod(action = "getAppliedPatches")
    @WebResult(name = "appliedPatches")
    SoftwarePackageContainer getAppliedPatches() throws ServiceException;
}
