package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.PolicyUpdateDescriptor;
import com.bellator.identity.common.data.PolicyUpdateStatusContainer;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Provide functionality for pushing policy data from Identity Manager.
 */
@WebService(
	name = "PolicyUpdateService"
	,targetNamespace = "http://www.vendor.example/identity/imanager/backend"
)
@SOAPBinding(
	style = SOAPBinding.Style.DOCUMENT
	,use = SOAPBinding.Use.LITERAL
	,parameterStyle = SOAPBinding.ParameterStyle.BARE
)
public interface PolicyUpdateService {

    /**
     * Push policy data.
     *
     * @param updateDescriptor Descriptor pertaining to the policy push job. Must not be null.
     * @return Policy update statuses.
     * @throws ServiceException on any error.
     */
    @WebMethod(
        action = "pushPolicy"
    )
    @WebResult(
        name = "statuses"
    )
    PolicyUpdateStatusContainer pushPolicy(
        @WebParam(name = "updateDescriptor") PolicyUpdateDescriptor updateDescriptor
    ) throws ServiceException;
}
