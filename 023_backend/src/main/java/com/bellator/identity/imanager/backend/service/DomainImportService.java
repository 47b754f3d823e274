package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.DefaultDomain;
import com.bellator.identity.common.data.DomainImportStatus;
import com.bellator.identity.common.data.LocalDomainImportType;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Domain import service allows a domain to be imported either from a directory
 * server or from imported files, inserted into the domains group hierarchy and
 * also optionally synchronize users that were created manually but that are
 * found in the directory server import.
 * 
 */
@WebService(
	targetNamespace = "http://www.vendor.example/identity/imanager/backend",
	name = "DomainImportService")
@SOAPBinding(
	style = SOAPBinding.Style.DOCUMENT,
	use = SOAPBinding.Use.LITERAL,
	parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface DomainImportService {

	/**
	 * Get the import status for an active import
	 * 
	 * @param importIdentifier
	 * @throws ServiceException
	 */
	@WebMethod(action = "getImportStatus")
	public @WebResult(name = "importStatus")
	DomainImportStatus getImportStatus(@WebParam(name = "importIdentifier") String importIdentifier)
			throws ServiceException;

	/**
	 * Get the import status for a domain
	 * 
	 * @param domain
	 *            domain
	 * @throws ServiceException
	 */
	@WebMethod(action = "getImportStatusByDomain")
	public @WebResult(name = "importStatus")
	DomainImportStatus getImportStatus(@WebParam(name = "domain") DefaultDomain domain)
			throws ServiceException;

	/**
	 * Get the import status for a domain
	 * 
	 * @param domainId
	 * @throws ServiceException
	 */
	@WebMethod(action = "getImportStatusByDomainId")
	public @WebResult(name = "importStatus")
	DomainImportStatus getImportStatus(@WebParam(name = "domainId") int domainId) throws ServiceException;

	/**
	 * Initiate asynchronous import using an existing directory server
	 * 
	 * @param domain
	 * @param moveMatchingManualUsers
	 * @param pushPolicyAfterImport
	 * @return import identifier for getting status
	 * @throws ServiceException
	 */
	@WebMethod(action = "initiateImport")
	public @WebResult(name = "importIdentifier")
	String initiateImport(@WebParam(name = "domain") DefaultDomain domain,
			@WebParam(name = "moveMatchingManualUsers") boolean moveMatchingManualUsers,
			@WebParam(name = "pushPolicyAfterImport") boolean pushPolicyAfterImport)
			throws ServiceException;

	/**
	 * Initiate asynchronous import using an existing directory server
	 * 
	 * @param domainId
	 * @param moveMatchingManualUsers
	 * @param pushPolicyAfterImport
	 * @return import identifier for getting status
	 * @throws ServiceException
	 */
	@WebMethod(action = "initiateImportByDomainId")
	public @WebResult(name = "importIdentifier")
	String initiateImport(
			@WebParam(name = "domainId") int domainId,
			@WebParam(name = "moveMatchingManualUsers") boolean moveMatchingManualUsers,
			@WebParam(name = "pushPolicyAfterImport") boolean pushPolicyAfterImport) throws ServiceException;

	/**
	 * Initiate an asynchronous import using local files.
	 * 
	 * @param domain
	 * @param localFileGroupDataHandler
	 * @param localFileUserDataHandler
	 * @param localDomainImportType
	 * @param moveMatchingManualUsers
	 * @param pushPolicyAfterImport
	 * @return import identifier for getting status
	 * @throws ServiceException
	 */
	@WebMethod(action = "initiateFileImport")
	public @WebResult(name = "importIdentifier")
	String initiateFileImport(
			@WebParam(name = "domain") DefaultDomain domain,
			@WebParam(name = "localFileGroupDataHandler") DataHandler localFileGroupDataHandler,
			@WebParam(name = "localFileUserDataHandler") DataHandler localFileUserDataHandler,
			@WebParam(name = "localDomainImportType") LocalDomainImportType localDomainImportType,
			@WebParam(name = "moveMatchingManualUsers") boolean moveMatchingManualUsers,
			@WebParam(name = "pushPolicyAfterImport") boolean pushPolicyAfterImport) throws ServiceException;

	/**
	 * Initiate an asynchronous import using local files.
	 * 
	 * @param domainId
	 * @param localFileGroupDataHandler
	 * @param localFileUserDataHandler
	 * @param localDomainImportType
	 * @param moveMatchingManualUsers
	 * @param pushPolicyAfterImport
	 * @return import identifier for getting status
	 * @throws ServiceException
	 */
	@WebMethod(action = "initiateFileImportByDomainId")
	public @WebResult(name = "importIdentifier")
	String initiateFileImport(
			@WebParam(name = "domainId") int domainId,
			@WebParam(name = "localFileGroupDataHandler") DataHandler localFileGroupDataHandler,
			@WebParam(name = "localFileUserDataHandler") DataHandler localFileUserDataHandler,
			@WebParam(name = "localDomainImportType") LocalDomainImportType localDomainImportType,
			@WebParam(name = "moveMatchingManualUsers") boolean moveMatchingManualUsers,
			@WebParam(name = "pushPolicyAfterImport") boolean pushPolicyAfterImport) throws ServiceException;

	/**
	 * Initiate synchronous import using an existing directory server
	 * 
	 * @param domain
	 * @param moveMatchingManualUsers
	 * @param pushPolicyAfterImport
	 * @return import status
	 * @throws ServiceException
	 */
	@WebMethod(action = "initiateImportSynchronous")
	public @WebResult(name = "importStatus")
	DomainImportStatus initiateImportSynchronous(@WebParam(name = "domain") DefaultDomain domain,
			@WebParam(name = "moveMatchingManualUsers") boolean moveMatchingManualUsers,
			@WebParam(name = "pushPolicyAfterImport") boolean pushPolicyAfterImport)
			throws ServiceException;

	/**
	 * Initiate synchronous import using an existing directory server
	 * 
	 * @param domainId
	 * @param moveMatchingManualUsers
	 * @param pushPolicyAfterImport
	 * @return import status
	 * @throws ServiceException
	 */
	@WebMethod(action = "initiateImportSynchronousByDomainId")
	public @WebResult(name = "importStatus")
	DomainImportStatus initiateImportSynchronous(
			@WebParam(name = "domainId") int domainId,
			@WebParam(name = "moveMatchingManualUsers") boolean moveMatchingManualUsers,
			@WebParam(name = "pushPolicyAfterImport") boolean pushPolicyAfterImport) throws ServiceException;

	/**
	 * Initiate a synchronous import using local files.
	 * 
	 * @param domain
	 * @param localFileGroupDataHandler
	 * @param localFileUserDataHandler
	 * @param localDomainImportType
	 * @param moveMatchingManualUsers
	 * @param pushPolicyAfterImport
	 * @return import status
	 * @throws ServiceException
	 */
	@WebMethod(action = "initiateFileImportSynchronous")
	public @WebResult(name = "importStatus")
	DomainImportStatus initiateFileImportSynchronous(
			@WebParam(name = "domain") DefaultDomain domain,
			@WebParam(name = "localFileGroupDataHandler") DataHandler localFileGroupDataHandler,
			@WebParam(name = "localFileUserDataHandler") DataHandler localFileUserDataHandler,
			@WebParam(name = "localDomainImportType") LocalDomainImportType localDomainImportType,
			@WebParam(name = "moveMatchingManualUsers") boolean moveMatchingManualUsers,
			@WebParam(name = "pushPolicyAfterImport") boolean pushPolicyAfterImport) throws ServiceException;

	/**
	 * Initiate a synchronous import using local files.
	 * 
	 * @param domainId
	 * @param localFileGroupDataHandler
	 * @param localFileUserDataHandler
	 * @param localDomainImportType
	 * @param moveMatchingManualUsers
	 * @param pushPolicyAfterImport
	 * @return import status
	 * @throws ServiceException
	 */
	@WebMethod(action = "initiateFileImportSynchronousByDomainId")
	public @WebResult(name = "importStatus")
	DomainImportStatus initiateFileImportSynchronous(
			@WebParam(name = "domainId") int domainId,
			@WebParam(name = "localFileGroupDataHandler") DataHandler localFileGroupDataHandler,
			@WebParam(name = "localFileUserDataHandler") DataHandler localFileUserDataHandler,
			@WebParam(name = "localDomainImportType") LocalDomainImportType localDomainImportType,
			@WebParam(name = "moveMatchingManualUsers") boolean moveMatchingManualUsers,
			@WebParam(name = "pushPolicyAfterImport") boolean pushPolicyAfterImport) throws ServiceException;
}
