/*
 * Exposes domain imports as a SOAP service. Each initiate overload funnels into doImport, which
 * allows a new import for a domain only when no earlier import for that domain is still running.
 * It then records a fresh status in the inherited status store and hands the work to a worker bean
 * taken from the Spring context. Asynchronous calls return the status key as a string at once.
 * Synchronous calls run the worker on the caller's thread and then look the finished status up by
 * that key. Spring must inject the application context, and workerBeanName must be set before any
 * import starts.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.DefaultDomain;
import com.bellator.identity.common.data.DomainImportState;
import com.bellator.identity.common.data.DomainImportStatus;
import com.bellator.identity.common.data.LocalDomainImportType;
import com.bellator.identity.imanager.backend.service.DomainImportService;
import com.bellator.identity.imanager.backend.service.DomainImportServiceException;

import java.util.UUID;

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@WebService(endpointInterface = "com.bellator.identity.imanager.backend.service.DomainImportService", serviceName = "DomainImportService", portName = "DomainImportService")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class DefaultDomainImportServiceImpl extends AbstractAsynchronousServiceImpl<DomainImportStatus>
		implements DomainImportService, ApplicationContextAware {
	/**
	 * Names the bean that startDomainImportWorkerThread fetches and casts to
	 * DomainImportWorkerRunnable for each import.
	 */
	private String workerBeanName;
	private ApplicationContext applicationContext;

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public DefaultDomainImportServiceImpl() {
	}

	@Override
	public String initiateImport(int domainId, boolean moveMatchingManualUsers, boolean pushPolicyAfterImport)
			throws ServiceException {
		if (getLog().isDebugEnabled())
			getLog().debug("Initiating import for domain id: " + domainId);
		// Passes no file handlers and no import type, and false for synchronous, so the worker is
		// queued on the executor and this call returns immediately.
		return doImport(domainId, null, null, null, moveMatchingManualUsers, pushPolicyAfterImport, false);
	}

	@Override
	public String initiateImport(DefaultDomain domain, boolean moveMatchingManualUsers, boolean pushPolicyAfterImport)
			throws ServiceException {
		// Only the domain's id is used, so a null domain throws NullPointerException here instead
		// of a service error code.
		return initiateImport(domain.getId(), moveMatchingManualUsers, pushPolicyAfterImport);
	}

	@Override
	public String initiateFileImport(DefaultDomain domain, DataHandler localFileGroupDataHandler,
			DataHandler localFileUserDataHandler, LocalDomainImportType localDomainImportType,
			boolean moveMatchingManualUsers, boolean pushPolicyAfterImport) throws ServiceException {
		return initiateFileImport(domain.getId(), localFileGroupDataHandler, localFileUserDataHandler,
				localDomainImportType, moveMatchingManualUsers, pushPolicyAfterImport);
	}

	@Override
	public String initiateFileImport(int domainId, DataHandler localFileGroupDataHandler,
			DataHandler localFileUserDataHandler, LocalDomainImportType localDomainImportType,
			boolean moveMatchingManualUsers, boolean pushPolicyAfterImport) throws ServiceException {
		return doImport(domainId, localFileGroupDataHandler, localFileUserDataHandler, localDomainImportType,
				moveMatchingManualUsers, pushPolicyAfterImport, false);
	}

	@Override
	public DomainImportStatus initiateImportSynchronous(int domainId, boolean moveMatchingManualUsers,
			boolean pushPolicyAfterImport) throws ServiceException {
		if (getLog().isDebugEnabled())
			getLog().debug("Initiating import for domain id: " + domainId);
		// doImport returns only after worker.run() finishes on this path, so the lookup by key
		// returns the status the worker has already filled in.
		return getImportStatus(doImport(domainId, null, null, null, moveMatchingManualUsers, pushPolicyAfterImport,
				true));
	}

	@Override
	public DomainImportStatus initiateImportSynchronous(DefaultDomain domain, boolean moveMatchingManualUsers,
			boolean pushPolicyAfterImport) throws ServiceException {
		return initiateImportSynchronous(domain.getId(), moveMatchingManualUsers, pushPolicyAfterImport);
	}

	@Override
	public DomainImportStatus initiateFileImportSynchronous(DefaultDomain domain,
			DataHandler localFileGroupDataHandler, DataHandler localFileUserDataHandler,
			LocalDomainImportType localDomainImportType, boolean moveMatchingManualUsers,
			boolean pushPolicyAfterImport) throws ServiceException {
		return initiateFileImportSynchronous(domain.getId(), localFileGroupDataHandler, localFileUserDataHandler,
				localDomainImportType, moveMatchingManualUsers, pushPolicyAfterImport);
	}

	@Override
	public DomainImportStatus initiateFileImportSynchronous(int domainId, DataHandler localFileGroupDataHandler,
			DataHandler localFileUserDataHandler, LocalDomainImportType localDomainImportType,
			boolean moveMatchingManualUsers, boolean pushPolicyAfterImport) throws ServiceException {
		return getImportStatus(doImport(domainId, localFileGroupDataHandler, localFileUserDataHandler,
				localDomainImportType, moveMatchingManualUsers, pushPolicyAfterImport, true));
	}

	private String doImport(int domainId, DataHandler localFileGroupDataHandler, DataHandler localFileUserDataHandler,
			LocalDomainImportType localDomainImportType, boolean moveMatchingManualUsers,
			boolean pushPolicyAfterImport, boolean isSynchronous) throws ServiceException {
		if (getLog().isDebugEnabled())
			getLog().debug("Initiating import for domain: " + domainId);
		// An import that is neither COMPLETE nor ERROR blocks a new one for the same domain with
		// error code 1003. A finished one is removed so that later lookups by domain id can match
		// only the status created below.
		DomainImportStatus domainImportStatus = getImportStatus(domainId);
		if (domainImportStatus != null && domainImportStatus.getState() != DomainImportState.COMPLETE
				&& domainImportStatus.getState() != DomainImportState.ERROR)
			throw new DomainImportServiceException(1003);
		else if (domainImportStatus != null) {
			if (getLog().isDebugEnabled())
				getLog().debug("Previous import status for domain found that is complete.  Removing");
			// getImportStatus(int) returns the status object, not its key, so the key is found
			// again here to clear the old entry.
			UUID toRemoveUuid = findMatchingStatus(new DomainIdStatusMatchCondition<DomainImportStatus>(domainId));
			if (toRemoveUuid != null)
				clearStatus(toRemoveUuid);
		}
		if (getLog().isDebugEnabled())
			getLog().debug("Import initiate request for: " + domainId);

		DomainImportStatus status = new DomainImportStatus();
		status.setDomainId(domainId);
		// The status is stored before the worker starts, so the returned key is valid for polling
		// as soon as the caller receives it. The synchronous path also relies on this to find the
		// status afterwards.
		UUID uuid = storeStatus(status);
		startDomainImportWorkerThread(domainId, localFileGroupDataHandler, localFileUserDataHandler,
				localDomainImportType, moveMatchingManualUsers, pushPolicyAfterImport, status, isSynchronous);
		return uuid.toString();
	}

	private void startDomainImportWorkerThread(int domainId, DataHandler localFileGroupDataHandler,
			DataHandler localFileUserDataHandler, LocalDomainImportType localDomainImportType,
			boolean moveMatchingManualUsers, boolean pushPolicyAfterImport, DomainImportStatus status,
			boolean isSynchronous) {
		// The bean is fetched on every import because its fields are set per import just below.
		// With prototype scope in Spring, each import gets its own instance. A bean of another
		// type throws ClassCastException.
		DomainImportWorkerRunnable worker = (DomainImportWorkerRunnable) getApplicationContext().getBean(
				getWorkerBeanName());
		worker.setDomainId(domainId);
		worker.setStatus(status);
		worker.setMoveMatchingManualUsers(moveMatchingManualUsers);
		worker.setPushPolicyAfterImport(pushPolicyAfterImport);
		worker.setLocalFileGroupHandler(localFileGroupDataHandler);
		worker.setLocalFileUserHandler(localFileUserDataHandler);
		worker.setLocalDomainImportType(localDomainImportType);
		// The synchronous path blocks the calling thread for the whole import. The asynchronous
		// path returns while the worker runs on the inherited scheduled executor.
		if (isSynchronous)
			worker.run();
		else
			getScheduledExecutorService().execute(worker);
	}

	@Override
	public DomainImportStatus getImportStatus(int domainId) throws ServiceException {
		// Returns null when no status matches, unlike the String overload, which throws.
		UUID uuid = findMatchingStatus(new DomainIdStatusMatchCondition<DomainImportStatus>(domainId));
		return uuid != null ? (DomainImportStatus) getStatus(uuid) : null;
	}

	@Override
	public DomainImportStatus getImportStatus(DefaultDomain domain) throws ServiceException {
		// A null domain is reported with error code 1001 before the id is read.
		if (domain == null)
			throw new DomainImportServiceException(1001);
		return getImportStatus(domain.getId());
	}

	@Override
	public DomainImportStatus getImportStatus(String importIdentifier) throws ServiceException {
		// The identifier is the key string that the initiate methods return. An unknown or cleared
		// key logs a warning and fails with ERROR_CODE_NO_STATUS_FOUND_FOR_IDENTIFIER.
		DomainImportStatus status = (DomainImportStatus) getStatus(importIdentifier);
		if (status == null) {
			getLog().warn("No active import found for indentifier: " + importIdentifier);
			throw new DomainImportServiceException(
					DomainImportServiceException.ERROR_CODE_NO_STATUS_FOUND_FOR_IDENTIFIER);
		}
		return status;
	}

	public String getWorkerBeanName() {
		return workerBeanName;
	}

	public void setWorkerBeanName(String workerBeanName) {
		this.workerBeanName = workerBeanName;
	}
}
