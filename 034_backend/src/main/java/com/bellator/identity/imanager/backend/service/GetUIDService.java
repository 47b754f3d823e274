package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * The name, namespace, result names and shared parameter name "crypt-str" make up the published
 * SOAP contract; renaming any of them changes the WSDL, so existing clients stop matching until
 * regenerated.
 */
@WebService(name="GetUIDService", targetNamespace="urn:TNT/IManager/CA")
public interface GetUIDService {

	/** Get the UID corresponding to the given CertID.
	 * 
	 * @param certIdStr The CertID as a string.
	 * @return The UID as a string.
	 * @throws ServiceException 
	 */
	
	@WebResult(name="getUIDReturn")
	@WebMethod
	public String getUID(
			@WebParam(name="crypt-str") String certIdStr)
		throws ServiceException;
	
	
	/** Get the UID corresponding with a Fully Qualified User Namespace.
	 * 
	 * @param uAuthNSname user alias qualified by its namespace
	 * @see GetUIDServiceException
	 */
	@WebResult(name="getUIDFromFQUNReturn")
	@WebMethod
	public String getUIDFromFQUN(
			@WebParam(name="crypt-str") String uAuthNSname)
		throws ServiceException;

	/** Get the UID corresponding to the given Windows SID. */
	@WebResult(name="getUIDFromWinSIDReturn")
	@WebMethod
	public String getUIDFromWinSID(
			@WebParam(name="crypt-str") String winSID) 
		throws ServiceException;
}
