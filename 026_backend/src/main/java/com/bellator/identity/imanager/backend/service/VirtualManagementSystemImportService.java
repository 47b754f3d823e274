package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.VirtualMachineGroupType;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VirtualManagementSystemImportStatus;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * This web service provides methods for importing virtual machines from a
 * virtual management system. It provides a means of initiating an import process
 * and later querying the status of this process, as it runs asynchronously
 * on the back-end.
 */
@SOAPBinding(style=SOAPBinding.Style.DOCUMENT,
             use=SOAPBinding.Use.LITERAL,
             parameterStyle=SOAPBinding.ParameterStyle.BARE)
@WebService(name="VirtualManagementSystemImportService",
            targetNamespace="http://www.bellator.com/identity/imanager/backend")
public interface VirtualManagementSystemImportService {
    /**
     * Initiates an import of virtual machines from the specified virtual
     * management system. This is an asynchronous method which kicks off
     * the import in the back-end and returns immediately. The status of
     * the import can be queried by passing the returned identifier to
     * {@link VirtualManagementSystemImportService#getImportStatus(String)}.
     * 
     * @param vms the virtual management system that will be the target of
     *            the import
     * @param vmGroupType specifies how virtual machines will be grouped within
     *                    the imported hierarchy
     * @param pushPolicyAfterImport if true, will push the default policy after
     *                              each machine in the import hierarchy is
     *                              imported (and not intervening machine)
     * @return the identifier that was generated for the import
     * @throws ServiceException
     */
    @WebMethod(action="initiateImport")
    @WebResult(name="importIdentifier")
    public String initiateImport(@WebParam(name="vms") VirtualManagementSystem vms,
                                 @WebParam(name="vmGroupType") VirtualMachineGroupType vmGroupType,
                                 @WebParam(name="pushPolicyAfterImport") boolean pushPolicyAfterImport)
                                     throws ServiceException;
    
    /**
     * Initiates an import of virtual machines from the specified virtual
     * management system. This is an asynchronous method which kicks off
     * the import in the back-end and returns immediately. The status of
     * the import can be queried by passing the returned identifier to
     * {@link VirtualManagementSystemImportService#getImportStatus(String)}.
     * 
     * @param vmsId the identifier of the virtual management system that will
     *              be the target of the import
     * @param vmGroupType specifies how virtual machines will be grouped within
     *                    the imported hierarchy
     * @param pushPolicyAfterImport if true, will push the default policy after
     *                              each machine in the import hierarchy is
     *                              imported (and not intervening machine)
     * @return the identifier that was generated for the import
     * @throws ServiceException
     */
    @WebMethod(action="initiateImport")
    @WebResult(name="importIdentifier")
    public String initiateImport(@WebParam(name="vmsId") int vmsId,
                                 @WebParam(name="vmGroupType") VirtualMachineGroupType vmGroupType,
                                 @WebParam(name="pushPolicyAfterImport") boolean pushPolicyAfterImport)
                                     throws ServiceException;

    /**
     * Returns the current status of an import initiated on the specified
     * virtual management system. This method should be used to query the status
     * of an import after
     * {@link VirtualManagementSystemImportService#initiateImport(VirtualManagementSystem, VirtualMachineGroupType, boolean)}
     * is called. The status object contains information of interest to the
     * caller, such as if the import is finished and if it was successful.
     * 
     * @param vms the virtual management system that is the target of the import
     * @return the current status of the import, or null if there is no status
     *         for the specified import
     * @throws ServiceException
     */
    @WebMethod(action="getImportStatus")
    @WebResult(name="importStatus")
    public VirtualManagementSystemImportStatus getImportStatus(@WebParam(name="vms") VirtualManagementSystem vms)
                                                                   throws ServiceException;

    /**
     * Returns the current status of an import initiated on the specified
     * virtual management system. This method should be used to query the status
     * of an import after
     * {@link VirtualManagementSystemImportService#initiateImport(VirtualManagementSystem, VirtualMachineGroupType, boolean)}
     * is called. The status object contains information of interest to the
     * caller, such as if the import is finished and if it was successful.
     * 
     * @param vmsId the identifier of the virtual management system that is the
     *              target of the import
     * @return the current status of the import, or null if there is no status
     *         for the specified import
     * @throws ServiceException
     */
    @WebMethod(action="getImportStatus")
    @WebResult(name="importStatus")
    public VirtualManagementSystemImportStatus getImportStatus(@WebParam(name="vmsId") int vmsId)
            throws ServiceException;
    
    /**
     * Returns the current status of an import initiated on the specified
     * virtual management system. This method should be used to query the status
     * of an import after
     * {@link VirtualManagementSystemImportService#initiateImport(VirtualManagementSystem, VirtualMachineGroupType, boolean)}
     * is called. The status object contains information of interest to the
     * caller, such as if the import is finished and if it was successful.
     * 
     * @param importIdentifier the identifier of the virtual management system
     *                         import for which to retrieve status
     * @return the current status of the import, or null if there is no status
     *         for the specified import
     * @throws ServiceException
     */
    @WebMethod(action="getImportStatus")
    @WebResult(name="importStatus")
    public VirtualManagementSystemImportStatus getImportStatus(@WebParam(name="importIdentifier") String importIdentifier)
            throws ServiceException;
}
