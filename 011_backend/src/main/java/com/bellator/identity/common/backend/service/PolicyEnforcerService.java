/*
 * SOAP contract for receiving policies from outside. performPolicyUpdate takes the policy as a
 * binary attachment, and PolicyEnforcerServiceImpl forwards it by file path to
 * PolicyEnforcerCommandService. Both operations return a PolicyUpdateStatus.
 */
package com.bellator.identity.common.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.PolicyEnforcerDescriptor;
import com.bellator.identity.common.data.PolicyUpdateStatus;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(
        name="PolicyEnforcerService",
        targetNamespace="http://www.bellator.com/identity/common/backend")
@SOAPBinding(
        style = SOAPBinding.Style.DOCUMENT,
        use = SOAPBinding.Use.LITERAL,
        parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface PolicyEnforcerService {

    /**
     * Takes a descriptor object rather than a file.
     */
    @WebMethod(action="performLocalPolicyPush")
    @WebResult(name="status")
    PolicyUpdateStatus performLocalPolicyPush(@WebParam(name="policy") PolicyEnforcerDescriptor descriptor)
        throws ServiceException;

    /**
     * The DataHandler carries the gzip-compressed policy that processPolicyPush later reads from
     * disk.
     */
    @WebMethod(action="performPolicyUpdate")
    @WebResult(name="status")
    PolicyUpdateStatus performPolicyUpdate(@WebParam(name="policyAttachment")DataHandler stream)
        throws ServiceException ;

}
