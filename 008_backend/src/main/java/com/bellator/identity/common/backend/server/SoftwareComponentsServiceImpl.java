/*
 * Publishes applied-patch records as a SOAP document/literal web service by handing each call
 * straight to an injected SoftwareComponentsDao.
 */
package com.bellator.identity.common.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SoftwareComponentsDao;
import com.bellator.identity.common.backend.service.SoftwareComponentsService;
import com.bellator.identity.common.data.SoftwarePackageContainer;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(portName = "SoftwareComponentsService", serviceName = "SoftwareComponentsService", endpointInterface = "com.bellator.identity.common.backend.service.SoftwareComponentsService")
@SOAPBinding(style= SOAPBinding.Style.DOCUMENT,use= SOAPBinding.Use.LITERAL,parameterStyle= SOAPBinding.ParameterStyle.BARE)

public class SoftwareComponentsServiceImpl
        extends LoggingObject
        implements SoftwareComponentsService {

    /**
     * Set through setSoftwareComponentsDao; getAppliedPatches dereferences it without a null
     * check, so it must be injected before any call.
     */
    private SoftwareComponentsDao softwareComponentsDao;

    /**
     * Returns the DAO's container as it is. No exception translation happens here, so a runtime
     * exception from the DAO leaves this method unchanged.
     */
    public SoftwarePackageContainer getAppliedPatches() throws ServiceException {
        return softwareComponentsDao.getAppliedPatchRecords();
    }

    public SoftwareComponentsDao getSoftwareComponentsDao() {
        return softwareComponentsDao;
    }

    public void setSoftwareComponentsDao(SoftwareComponentsDao softwareComponentsDao) {
        this.softwareComponentsDao = softwareComponentsDao;
    }
}
