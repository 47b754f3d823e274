/*
 * SOAP contract for the command side of a policy push: it takes a local file path, not file
 * contents, so the caller and the implementation must share a file system.
 */
package com.bellator.identity.common.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.PolicyUpdateStatus;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(name="PolicyEnforcerCommandService", targetNamespace="http://www.bellator.com/identity/common/backend")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT,
    use = SOAPBinding.Use.LITERAL,
    parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface PolicyEnforcerCommandService {
    /**
     * Called by operation name from PolicyEnforcerServiceImpl, so renaming this action breaks that
     * call.
     */
    @WebMethod(action="processPolicyPush")
    @WebResult(name="status")
    PolicyUpdateStatus processPolicyPush(@WebParam(name="policyFile") String policyFile)
        throws ServiceException;
}
