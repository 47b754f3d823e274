/*
 * Imports virtual machines, and optionally their folder or resource-pool groups, from one virtual
 * management system into persisted nodes, node groups, datastores and VM hosts. run() loads the
 * system and reads its objects through the data DAO registered for its type. It then saves
 * datastores, nodes, hosts and groups, each in its own REQUIRES_NEW transaction, and records every
 * outcome in four status maps keyed by VM id, group name, datastore name and host id. From the
 * member ids gathered in those maps it rebuilds group and host-group membership, collects the
 * names of removed items and can push changed policies; the importFailure flag and error counts
 * gate these later steps. Finally the maps are copied into the shared status object and an audit
 * record is written.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.common.io.ByteArraySerializableStringAdapter;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.CpuInformation;
import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.HardwareInformation;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.ServiceContextHolder;
import com.bellator.identity.common.data.VirtualDisk;
import com.bellator.identity.common.data.VirtualMachineGroupType;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VirtualManagementSystemImportState;
import com.bellator.identity.common.data.VirtualManagementSystemImportStatus;
import com.bellator.identity.common.data.VirtualManagementSystemType;
import com.bellator.identity.common.data.VmHost;
import com.bellator.identity.common.data.VmHostHardware;
import com.bellator.identity.common.data.VmType;
import com.bellator.identity.imanager.backend.dao.data.DatastoreDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.VirtualManagementSystemDao;
import com.bellator.identity.imanager.backend.dao.data.VmHostDao;
import com.bellator.identity.imanager.backend.dao.vms.AbstractGroupingVirtualObject;
import com.bellator.identity.imanager.backend.dao.vms.AbstractVirtualObject;
import com.bellator.identity.imanager.backend.dao.vms.Host;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMachine;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataDao;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataEvent;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataListener;
import com.bellator.identity.imanager.backend.i18n.Strings;
import com.bellator.identity.imanager.backend.util.GlobUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Worker supporting import of Vm's from various types of VMS's via data access
 * objects
 */
public class VirtualManagementSystemImportWorkerRunnable extends AbstractPolicyAffectingRunnable {
	/**
	 * Marker put into the transient values of each disk that updateNodeDisks writes during this
	 * import; any disk of the node still lacking it afterwards is removed from the node.
	 */
	private static final String DISK_UPDATE_MAP_KEY = "DISK_UPDATE";
	/**
	 * Resource key for the audit text written when an import starts; run() formats it with the
	 * system's name.
	 */
	private static final String IMPORT_STARTED_AUDIT_KEY = "VirtualManagementSystemImportWorkerRunnable.Import.Started.Format";

	private int									virtualManagementSystemId;
	private boolean								pushPolicyAfterImport;
	/**
	 * Carries the system id into run() and carries state, start and end times, processed counts,
	 * per-result name lists, error, policy update status and completion flag out; it must be set
	 * before run() is called.
	 */
	private VirtualManagementSystemImportStatus	status;
	private VirtualManagementSystemDao			virtualManagementSystemDao;
	private PlatformTransactionManager			transactionManager;
	private NodeDao<Node>						nodeDao;
	private NodeGroupDao						nodeGroupDao;
	private DatastoreDao						datastoreDao;
	private VmHostDao							vmHostDao;
	/**
	 * Candidate readers; getVmsDataDao picks the first one whose expected system type equals the
	 * type of the system being imported.
	 */
	private Collection<VirtualManagementSystemDataDao>	vmsDataDaos;
	/**
	 * Candidate identifier-to-hardware-profile translators, searched by system type; the first
	 * match is cached in hwProfileTranslator for the rest of the import.
	 */
	private Collection<VirtualMachineIdentifierHardwareProfileTranslator>	vmHwProfileTranslators;
	private LogRecordDao						logRecordDao;
	private ServiceContextHolder				serviceContextHolder;
	private DataObjectFactory					dataObjectFactory;
	/**
	 * Name that isSystemGroup compares root groups against when grouping by RESOURCE.
	 */
	private String								vmwareResourceGroupName;
	@SuppressWarnings("rawtypes")
	private VirtualMachineIdentifierHardwareProfileTranslator	hwProfileTranslator	= null;
	/**
	 * Chooses the import mode in run(): null reads a flat VM list through readVms, any other value
	 * reads groups of that type and builds node groups from them.
	 */
	private VirtualMachineGroupType				vmGroupType;
	/**
	 * Name of the root folder that isSystemGroup treats as a system group when grouping by FOLDER.
	 */
	private String								vmwareVmFolderName;
	/**
	 * Folder name that isSystemGroup treats as a system group at any depth when grouping by
	 * FOLDER.
	 */
	private String								vmwareDatacenterFolderName;
	/**
	 * Copied from the portal at the start of run(); when false, nodeChanged only logs a changed VM
	 * address and leaves the node's interfaces untouched.
	 */
	private boolean								updateNodeIp;
	/**
	 * Needed only when the portal enables machine privacy; in that case privatizeStringIfNecessary
	 * throws if this is null.
	 */
	private Transformer							privacyNameTransformer	= null;
	@SuppressWarnings("rawtypes")
	private Map<Object,NodeImportStatus> 		nodeStatusMap = new HashMap<Object,NodeImportStatus>();
	/**
	 * Per-group outcome keyed by the constructed node group name; host groups are added under
	 * their "VMware Host" names, and the member ids held here drive the association step.
	 */
	private Map<String,NodeGroupImportStatus> 	nodeGroupStatusMap = new HashMap<String,NodeGroupImportStatus>();
	/**
	 * Per-datastore outcome keyed by datastore name; an entry whose result is FAILED is retried
	 * the next time the same name is met.
	 */
	private Map<String,DatastoreImportStatus>	datastoreStatusMap = new HashMap<String,DatastoreImportStatus>();  
	/**
	 * Per-host outcome keyed by the host id as a string, so each host is loaded or saved only once
	 * per import.
	 */
	private Map<String,VmHostImportStatus>		vmHostStatusMap = new HashMap<String,VmHostImportStatus>();
	private GlobUtil							globUtil;
	/**
	 * Set by host, group, datastore and most node failures; when true, removeDeletedItems returns
	 * without looking for removed items.
	 */
	private boolean			importFailure = false;

	/**
	 * @return the globUtil
	 */
	public GlobUtil getGlobUtil() {
		return globUtil;
	}

	/**
	 * @param globUtil the globUtil to set
	 */
	public void setGlobUtil(GlobUtil globUtil) {
		this.globUtil = globUtil;
	}

	public Transformer getPrivacyNameTransformer() {
		return privacyNameTransformer;
	}

	public void setPrivacyNameTransformer(Transformer privacyNameTransformer) {
		this.privacyNameTransformer = privacyNameTransformer;
	}

	public DatastoreDao getDatastoreDao() {
		return datastoreDao;
	}

	public void setDatastoreDao(DatastoreDao datastoreDao) {
		this.datastoreDao = datastoreDao;
	}

	public String getVmwareVmFolderName() {
		return vmwareVmFolderName;
	}

	public void setVmwareVmFolderName(String vmwareVmFolderName) {
		this.vmwareVmFolderName = vmwareVmFolderName;
	}

	public String getVmwareDatacenterFolderName() {
		return vmwareDatacenterFolderName;
	}

	public void setVmwareDatacenterFolderName(String vmwareDatacenterFolderName) {
		this.vmwareDatacenterFolderName = vmwareDatacenterFolderName;
	}

	public VirtualMachineGroupType getVmGroupType() {
		return vmGroupType;
	}

	public void setVmGroupType(VirtualMachineGroupType vmGroupType) {
		this.vmGroupType = vmGroupType;
	}

	public String getVmwareResourceGroupName() {
		return vmwareResourceGroupName;
	}

	public void setVmwareResourceGroupName(String vmwareResourceGroupName) {
		this.vmwareResourceGroupName = vmwareResourceGroupName;
	}

	public LogRecordDao getLogRecordDao() {
		return logRecordDao;
	}

	public void setLogRecordDao(LogRecordDao logRecordDao) {
		this.logRecordDao = logRecordDao;
	}

	public ServiceContextHolder getServiceContextHolder() {
		return serviceContextHolder;
	}

	public void setServiceContextHolder(ServiceContextHolder serviceContextHolder) {
		this.serviceContextHolder = serviceContextHolder;
	}

	/**
	 * @return the vmsDataDaos
	 */
	public Collection<VirtualManagementSystemDataDao> getVmsDataDaos() {
		return vmsDataDaos;
	}

	/**
	 * @param vmsDataDaos
	 *            the vmsDataDaos to set
	 */
	public void setVmsDataDaos(Collection<VirtualManagementSystemDataDao> vmsDataDaos) {
		this.vmsDataDaos = vmsDataDaos;
	}

	/**
	 * @return the nodeDao
	 */
	public NodeDao<Node> getNodeDao() {
		return nodeDao;
	}

	/**
	 * @param nodeDao
	 *            the nodeDao to set
	 */
	public void setNodeDao(NodeDao<Node> nodeDao) {
		this.nodeDao = nodeDao;
	}

	/**
	 * @return the nodeGroupDao
	 */
	public NodeGroupDao getNodeGroupDao() {
		return nodeGroupDao;
	}

	/**
	 * @param nodeGroupDao
	 *            the nodeGroupDao to set
	 */
	public void setNodeGroupDao(NodeGroupDao nodeGroupDao) {
		this.nodeGroupDao = nodeGroupDao;
	}

	/**
	 * @return the transactionManager
	 */
	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	/**
	 * @param transactionManager
	 *            the transactionManager to set
	 */
	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public VirtualManagementSystemDao getVirtualManagementSystemDao() {
		return virtualManagementSystemDao;
	}

	public void setVirtualManagementSystemDao(VirtualManagementSystemDao virtualManagementSystemDao) {
		this.virtualManagementSystemDao = virtualManagementSystemDao;
	}

	public boolean isPushPolicyAfterImport() {
		return pushPolicyAfterImport;
	}

	public void setPushPolicyAfterImport(boolean pushPolicyAfterImport) {
		this.pushPolicyAfterImport = pushPolicyAfterImport;
	}

	public VirtualManagementSystemImportStatus getStatus() {
		return status;
	}

	public void setStatus(VirtualManagementSystemImportStatus status) {
		this.status = status;
	}

	public int getVirtualManagementSystemId() {
		return virtualManagementSystemId;
	}

	public void setVirtualManagementSystemId(int virtualManagementSystemId) {
		this.virtualManagementSystemId = virtualManagementSystemId;
	}

	private TransactionTemplate createTransactionTemplate(boolean readOnly) {
		TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
		tt.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		tt.setReadOnly(readOnly);

		return tt;
	}

	/**
	 * With inNewTransaction the lookup runs in its own transaction, read-only if requested;
	 * otherwise it joins the caller's. The result is whatever getById returns, and run() turns a
	 * null into a DataAccessResourceFailureException.
	 */
	private VirtualManagementSystem getVirtualManagementSystem(final int id, boolean inNewTransaction, boolean readOnly) {
		VirtualManagementSystem vms = null;
		if (inNewTransaction) {
			TransactionTemplate tt = createTransactionTemplate(readOnly);

			vms = (VirtualManagementSystem) tt.execute(new TransactionCallback() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					VirtualManagementSystem vms = (VirtualManagementSystem) getVirtualManagementSystemDao()
							.getById(id);
					return vms;
				}
			});
		} else {
			vms = (VirtualManagementSystem) getVirtualManagementSystemDao().getById(id);
		}

		return vms;
	}

	/**
	 * Linear search, first match wins; returns null when no DAO expects this system type. It reads
	 * the type from status, so run() must have stored the system there first.
	 */
	private VirtualManagementSystemDataDao getVmsDataDao() {
		VirtualManagementSystemDataDao vmsDataDao = null;

		for (VirtualManagementSystemDataDao dao : getVmsDataDaos()) {
			if (status.getVirtualManagementSystem().getType() == dao.getExpectedVirtualManagementSystemType()) {
				vmsDataDao = dao;
				break;
			}
		}

		return vmsDataDao;
	}

	/**
	 * Returns a two-element array: index 0 is the Integer count of listener error callbacks, index
	 * 1 the grouping objects read. For example, two errors and five groups give {2, [five
	 * groups]}, and run() then treats the import as having errors.
	 */
	private Object[] readVmGroups() throws Exception {
		getStatus().setState(VirtualManagementSystemImportState.READING_OBJECTS);

		VirtualManagementSystemDataDao vmsDataDao = getVmsDataDao();

		if (vmsDataDao == null) {
			throw new UnsupportedOperationException("No data DAO registered for VMS type "
					+ getStatus().getVirtualManagementSystem().getType());
		}

		// A mutable counter is needed because the anonymous listener can only capture effectively
		// final locals.
		final AtomicInteger errorCount = new AtomicInteger();
		Collection<AbstractGroupingVirtualObject> vmGroups = new ArrayList<AbstractGroupingVirtualObject>();

		vmsDataDao.getVirtualMachineGroups(getStatus().getVirtualManagementSystem(), getVmGroupType(), getStatus()
				.getVirtualManagementSystem().getLastImportTime(), new VirtualManagementSystemDataListener() {
					@Override
					public void objectRead(VirtualManagementSystemDataEvent event) {
						// Objects that are not grouping objects are dropped, so loose VMs
						// delivered here are never imported in group mode.
						if (event.getDataObject() instanceof AbstractGroupingVirtualObject) {
							vmGroups.add((AbstractGroupingVirtualObject) event.getDataObject());
						}
					}

					@Override
					public void warning(VirtualManagementSystemDataEvent event) {
						warn("Warning importing metrics: " + event.getErrorMessage(), event.getError());
					}

					@Override
					public void error(VirtualManagementSystemDataEvent event) {
						errorCount.incrementAndGet();
						VirtualManagementSystemImportWorkerRunnable.this.error("Error importing metrics: "
								+ event.getErrorMessage(), event.getError());
					}
				});

		if( isDebugEnabled()) {
			debug( vmGroups.size() + " VM groups read" );
		}
		return new Object[] { errorCount.get(), vmGroups };

	}

	/**
	 * Unlike readVmGroups, listener errors are only logged, not counted, so they do not stop
	 * associations or removals later. The system's last import time is handed to the reader along
	 * with the system.
	 */
	private Collection<VirtualMachine> readVms() throws Exception {
		getStatus().setState(VirtualManagementSystemImportState.READING_OBJECTS);

		VirtualManagementSystemDataDao vmsDataDao = getVmsDataDao();

		if (vmsDataDao == null) {
			throw new UnsupportedOperationException("No data DAO registered for VMS type "
					+ getStatus().getVirtualManagementSystem().getType());
		}

		final Collection<VirtualMachine> vmCol = new ArrayList<>();

		try{
		vmsDataDao.getVirtualMachines(getStatus().getVirtualManagementSystem(), getStatus().getVirtualManagementSystem().getLastImportTime(),
				new VirtualManagementSystemDataListener() {
			@Override
			public void objectRead(VirtualManagementSystemDataEvent event) {
				if (event.getDataObject() instanceof VirtualMachine ) {
					vmCol.add((VirtualMachine) event.getDataObject());
				}
			}

			@Override
			public void warning(VirtualManagementSystemDataEvent event) {
				warn("Warning importing metrics: " + event.getErrorMessage(), event.getError());
			}

			@Override
			public void error(VirtualManagementSystemDataEvent event) {
				VirtualManagementSystemImportWorkerRunnable.this.error("Error importing metrics: "
						+ event.getErrorMessage(), event.getError());
			}
		});
		}catch(final Exception e){
			String message = e.getMessage();
			// A message mentioning "user name or password" is replaced by a login-failure text
			// naming the system; any other failure keeps its localized message. The exception is
			// rethrown so run() records it as the import error.
			status.setMessage(message != null && message.contains("user name or password")
					 ? String.format("Import for VM directory %s failed: Cannot complete login due to an incorrect user name or password.", status.getVirtualManagementSystem().getName())
							                                                              : e.getLocalizedMessage());
			throw e;
		}

		if( isDebugEnabled()) {
			debug( vmCol.size() + " individual VMs read" );
		}
		return vmCol;

	}

	private void writeAuditMessage(final int level, final String message, boolean inNewTransaction)
			throws DataAccessException {
		// The record gets the current time, the given level, type 0 and the text, plus the user of
		// the current service context when one exists. run() passes level 3, 1 or 0.
		final LogRecord logRecord = getDataObjectFactory().createLogRecord();

		logRecord.setTime(new Date());
		logRecord.setLevel(level);
		logRecord.setType(0);
		logRecord.setMessage(message);

		if (getServiceContextHolder().getServiceContext() != null) {
			logRecord.setUser(getServiceContextHolder().getServiceContext().getUser());
		}

		// In a new transaction the record is committed even if the caller's work later rolls back;
		// without it the save joins the caller's transaction, as auditImportStatus does.
		if (inNewTransaction) {
			TransactionTemplate tt = createTransactionTemplate(false);

			tt.execute(new TransactionCallback() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					getLogRecordDao().save(logRecord);
					return null;
				}
			});
		} else {
			getLogRecordDao().save(logRecord);
		}

	}

	/**
	 * Copies each status map entry's name into the status list for its result. IGNORED entries go
	 * to no list, datastores fill only the failed, new and updated lists, and hosts have no
	 * deleted list here; removed items are added separately by removeDeletedItems.
	 */
	private void populateStatusWithResults() {
		NodeImportStatus nodeImportStatus;

		for(NodeGroupImportStatus nodeGroupImportStatus : nodeGroupStatusMap.values()) {
			switch(nodeGroupImportStatus.getImportResult()) {
			case ADDED:
				getStatus().getNewGroupNames().add(nodeGroupImportStatus.getName());
				break;
			case FAILED:
				getStatus().getFailedGroupNames().add(nodeGroupImportStatus.getName());
				break;
			case NOCHANGE:
				getStatus().getUnchangedGroupNames().add(nodeGroupImportStatus.getName());
				break;
			case UPDATED:
				getStatus().getUpdatedGroupNames().add(nodeGroupImportStatus.getName());
				break;
			case DELETED:
				getStatus().getDeletedGroupNames().add(nodeGroupImportStatus.getName());
				break;
			}
		}

		for(Iterator<NodeImportStatus> nodeStatusItr = nodeStatusMap.values().iterator(); nodeStatusItr.hasNext(); ) {
			nodeImportStatus = nodeStatusItr.next();

			switch(nodeImportStatus.getImportResult()) {
			case ADDED:
				getStatus().getNewNodeNames().add(nodeImportStatus.getName());
				break;
			case FAILED:
				getStatus().getFailedNodeNames().add(nodeImportStatus.getName());
				break;
			case NOCHANGE:
				getStatus().getUnchangedNodeNames().add(nodeImportStatus.getName());
				break;
			case UPDATED:
				getStatus().getUpdatedNodeNames().add(nodeImportStatus.getName());
				break;
			case DELETED:
				getStatus().getDeletedNodeNames().add(nodeImportStatus.getName());
				break;
			}
		}

		for(DatastoreImportStatus datastoreImportStatus : datastoreStatusMap.values()) {
			switch(datastoreImportStatus.getImportResult()) {
			case FAILED:
				getStatus().getFailedDatastoreNames().add(datastoreImportStatus.getName());
				break;
			case ADDED:
				getStatus().getNewDatastoreNames().add(datastoreImportStatus.getName());
				break;
			case UPDATED:
				getStatus().getUpdatedDatastoreNames().add(datastoreImportStatus.getName());
				break;
			}
		}

		for(VmHostImportStatus vmHostImportStatus : vmHostStatusMap.values()) {
			switch(vmHostImportStatus.getImportResult()) {
			case FAILED:
				getStatus().getFailedHostNames().add(vmHostImportStatus.getName());
				break;
			case ADDED:
				getStatus().getNewHostNames().add(vmHostImportStatus.getName());
				break;
			case UPDATED:
				getStatus().getUpdatedHostNames().add(vmHostImportStatus.getName());
				break;
			case NOCHANGE:
				getStatus().getUnchangedHostNames().add(vmHostImportStatus.getName());
				break;
			}
		}
	}


	/**
	 * The result lists are filled before the audit text is read from status. One new transaction
	 * then writes the audit record (level 0 when the state is ERROR, else 3), reloads the system
	 * and stores the start time and audit text as its last import time and status. This also
	 * happens after a failed import.
	 */
	private void auditImportStatus() throws DataAccessException {
		populateStatusWithResults();

		if (isTraceEnabled()) {
			trace("Populated status with results");
		}
		
		final String auditMessage = status.getAuditMessage();

		if (isTraceEnabled()) {
			trace("Auditing import status: " + auditMessage);
		}

		TransactionTemplate tt = createTransactionTemplate(false);

		tt.execute(new TransactionCallback() {
			@Override
			public Object doInTransaction(org.springframework.transaction.TransactionStatus txStatus) {
				// Passing false makes the audit record join this transaction, so it commits or
				// rolls back together with the system update.
				writeAuditMessage(status.getState() == VirtualManagementSystemImportState.ERROR ? 0
						: 3, auditMessage, false);
				final VirtualManagementSystem vms = (VirtualManagementSystem) getVirtualManagementSystemDao()
						.getById(getStatus().getVirtualManagementSystemId());
				vms.setLastImportTime(getStatus().getStartTime());
				vms.setLastImportStatus(auditMessage);
				getVirtualManagementSystemDao().save(vms);
				return null;
			}
		});
	}

	/**
	 * Only VMWARE_VC_2X systems have system groups; for every other type this returns false. With
	 * FOLDER, a root group named like the VM folder, or a group at any depth named like the
	 * datacenter folder, qualifies; with RESOURCE, only a root group named like the resource group
	 * does. Any other group type throws IllegalArgumentException.
	 */
	private boolean isSystemGroup(AbstractGroupingVirtualObject group) {
		boolean systemGroup = false;

		if (getStatus().getVirtualManagementSystem().getType() == VirtualManagementSystemType.VMWARE_VC_2X) {

			switch (getVmGroupType()) {
			case FOLDER:
				systemGroup = ((group.getParent() == null) && group.getName().equals(getVmwareVmFolderName()))
						|| group.getName().equals(getVmwareDatacenterFolderName());
				break;
			case RESOURCE:
				systemGroup = ((group.getParent() == null) && group.getName().equals(getVmwareResourceGroupName()));
				break;

			default:
				throw new IllegalArgumentException("Invalid VM group type: " + getVmGroupType());
			}
		}
		return systemGroup;
	}

	@SuppressWarnings("rawtypes")
	private VirtualMachineIdentifierHardwareProfileTranslator getHwProfileTranslator() {
		VirtualMachineIdentifierHardwareProfileTranslator translator;

		if (hwProfileTranslator == null) {
			// Scans the translators only while nothing is cached, and stops at the first one whose
			// system type matches.
			for (Iterator<VirtualMachineIdentifierHardwareProfileTranslator> hwProfileTranslatorItr = getVmHwProfileTranslators().iterator(); hwProfileTranslatorItr
					.hasNext();) {
				translator = hwProfileTranslatorItr.next();

				if (getStatus().getVirtualManagementSystem().getType() == translator.getVirtualManagementSystemType()) {
					hwProfileTranslator = translator;
					break;
				}
			}
		}

		return hwProfileTranslator;
	}

	/**
	 * Uses the matching translator when one exists, otherwise the id's own toString(). Without a
	 * translator a null id gives null, which processVirtualMachine records as a failed VM.
	 */
	private String convertVmIdToHardwareProfile(Object vmId) {
		String hwProfile = null;
		@SuppressWarnings("rawtypes")
		VirtualMachineIdentifierHardwareProfileTranslator hwProfileTranslator = getHwProfileTranslator();

		if (hwProfileTranslator != null) {
			hwProfile = hwProfileTranslator.convertIdentifierToHardwareProfileString(vmId);
		} else if (vmId != null) {
			hwProfile = vmId.toString();
		}

		return hwProfile;
	}

	/**
	 * Fallback VM type used when a VM does not report its own; both VMware center types map to
	 * VMWARE. Any other system type throws IllegalStateException.
	 */
	private VmType getVmType() {
		switch (getStatus().getVirtualManagementSystem().getType()) {
		case VMWARE_VC_1X:
		case VMWARE_VC_2X:
			return VmType.VMWARE;
		case XENSERVER_4X:
			return VmType.XEN;
		case NUTANIX_PRISM:
			return VmType.AHV;
		default:
			throw new IllegalStateException("No VmType found for VMS type: "
					+ getStatus().getVirtualManagementSystem().getType());
		}
	}

	/**
	 * Builds an unsaved node; the activation code holds the hardware profile, which nodeChanged
	 * later compares against the one computed for the VM.
	 */
	private Node createNewNode(VirtualMachine vm, String hwProfile) {
		Node node = getDataObjectFactory().createNode();

		node.setName(vm.getName());
		node.setActivationCode(hwProfile);
		node.setVmType(vm.getType() != null ? vm.getType() : getVmType());
		node.setVirtualManagementSystem(getStatus().getVirtualManagementSystem());

		// An interface is only created when the VM reports an address, so a node can be created
		// without interfaces.
		if (vm.getIpAddress() != null) {
			Interface iface = getDataObjectFactory().createInterface();
			iface.setIpAddress(vm.getIpAddress());
			iface.setStatus(4);
			node.setInterfaces(new HashSet<>(Arrays
					.asList(new Interface[] { iface })));
		}

		// Falls back to the VM name when the VM reports no hostname.
		node.setFQMN(vm.getHostname() != null ? vm.getHostname() : vm.getName());

		if (vm.getMemoryMb() != null) {
			HardwareInformation hwInfo = new HardwareInformation();
			hwInfo.setMemoryMb(vm.getMemoryMb());
			node.setHardwareInformation(hwInfo);
		}
		return node;
	}

	/**
	 * Updates the node in place to match the VM and returns true if any field changed. Names are
	 * synced only for non-gateway nodes without a domain, and hostnames only for non-gateway nodes
	 * that have a domain or no FQMN. The address, system, VM type and activation code are checked
	 * for every node.
	 */
	@SuppressWarnings("rawtypes")
	private boolean nodeChanged(Node node, VirtualMachine vm, String hwProfile) {
		boolean updated = false;

		if (isDebugEnabled()) {
			debug("Determining if node/vm " + vm.getName() + " has changed");
		}

		if (node.getType() != PolicyNodeType.GATEWAY) {
			if (node.getDomain() == null) {
				if (!StringUtil.equals(node.getName(), vm.getName())) {
					if (isTraceEnabled()) {
						trace("Node name was " + node.getName() + ", setting to VM name " + vm.getName());
					}

					node.setName(vm.getName());
					updated = true;
				}
			}
		}

		// gateways keep their existing FQMN
		if (node.getType() != PolicyNodeType.GATEWAY) {
			// A non-null VM hostname never overwrites the FQMN of a domain-less node that already
			// has one; that FQMN is kept.
			if (vm.getHostname() != null) {
				if ((node.getDomain() != null) || (node.getFQMN() == null)) {
					if (!StringUtil.equals(node.getFQMN(), vm.getHostname())) {
						if (isTraceEnabled()) {
							trace("Node hostname was " + node.getFQMN() + ", setting to VM hostname " + vm.getHostname());
						}
						node.setFQMN(vm.getHostname());
						updated = true;
					}
				}
			}
		}
		// Unlike the blocks above, this also applies to gateways; an FQMN of "unknown" is replaced
		// by the hostname or the VM name and always counts as a change.
		if( StringUtils.equals(node.getFQMN(), "unknown") ){
			node.setFQMN(vm.getHostname() != null ? vm.getHostname() : vm.getName());
			updated = true;
		}
		
		if (vm.getIpAddress() != null) {
			Interface mgmtIface = null;
			boolean setIp = false;

			mgmtIface = node.getManagementInterface();

			if (mgmtIface == null) {
				setIp = true;
			} else if (!ObjectUtil.equals(vm.getIpAddress(), mgmtIface.getIpAddress())) {
				setIp = true;
			} else if ((mgmtIface != null) && !mgmtIface.isManagement()) {
				setIp = true;
			}

			if (setIp) {
				// With updating disabled a differing address is only logged and does not mark the
				// node as changed.
				if (updateNodeIp) {
					if (mgmtIface != null) {
						if (isTraceEnabled()) {
							trace("Node IP changed from " + node.getManagementInterface().getIpAddress() + " to "
									+ vm.getIpAddress());
						}
						mgmtIface.setIpAddress(vm.getIpAddress());
						mgmtIface.setManagement(true);
					} else {
						if (isTraceEnabled()) {
							trace("Node did not have an IP address previously.  Setting to " + vm.getIpAddress());
						}
						Interface iface = getDataObjectFactory().createInterface();
						iface.setIpAddress(vm.getIpAddress());
						iface.setManagement(true);
						if (node.getInterfaces() != null) {
							node.getInterfaces().add(iface);
						} else {
							node.setInterfaces(new HashSet<>(
									Arrays.asList(new Interface[] { iface })));
						}
					}
					updated = true;
				} else if (isDebugEnabled()) {
					debug("Not updating IP for node " + vm.getName() + " as IP updating is disabled");
				}
			}
		}

		// Compares system ids and reloads the system through the DAO inside the current
		// transaction rather than attaching the copy held in status, which was loaded in a
		// separate transaction.
		if ((node.getVirtualManagementSystem() == null)
				|| (getStatus().getVirtualManagementSystem().getId() != node.getVirtualManagementSystem().getId())) {
			if (isDebugEnabled()) {
				debug("Node has changed virtual management systems");
			}
			node.setVirtualManagementSystem((VirtualManagementSystem) getVirtualManagementSystemDao()
					.getById(getStatus().getVirtualManagementSystem().getId()));
			updated = true;
		}

		// The effective type is the VM's own type, or the system-derived fallback when the VM
		// reports none.
		if (!ObjectUtil.equals(vm.getType() != null ? vm.getType() : getVmType(), node.getVmType())) {
			if (isDebugEnabled()) {
				debug("Node VM type changed");
			}
			node.setVmType(vm.getType() != null ? vm.getType() : getVmType());
			updated = true;
		}

		if (!ObjectUtil.equals(hwProfile, node.getActivationCode())) {
			if (isDebugEnabled()) {
				debug("Node VMINFO has changed");
			}
			node.setActivationCode(hwProfile);
			updated = true;
		}

		return updated;
	}

	/**
	 * Returns null, not an empty map, for null or empty input; updateNodeDisks relies on that
	 * null. When two disks share an index the later one replaces the earlier in the map.
	 */
	private Map<Integer, VirtualDisk> toIndexKeyedMap(Collection<VirtualDisk> disks) {
		Map<Integer, VirtualDisk> diskMap = null;

		if ((disks != null) && (disks.size() > 0)) {
			diskMap = new HashMap<Integer, VirtualDisk>(disks.size());
			for (VirtualDisk disk : disks) {
				if (isTraceEnabled()) {
					trace("Previous disk " + disk.getFilenameOnDatastore() + " at index " + disk.getIndex());
				}
				diskMap.put(disk.getIndex(), disk);
			}
		}

		return diskMap;
	}

	/**
	 * Matches the VM's disks to the node's disks by index: a disk at the same index is reused,
	 * otherwise a new one is added. Capacity, file name, index and this system's datastore are
	 * copied and the disk is marked. Unmarked disks are then pruned. Example: old indexes {0,1}
	 * and new {0,2} update 0, add 2 and remove 1.
	 */
	private void updateNodeDisks(Node node, Collection<VirtualDisk> disks) {
		VirtualDisk origDisk, disk;
		Datastore ds;

		if (isDebugEnabled()) {
			debug("Updating node " + node.getName() + " disk information.  "
					+ (disks != null ? disks.size() : 0) + " disks found");
		}

		// Guarantees a disk set so both the add and the pruning loop below can use it directly.
		if (node.getDisks() == null) {
			node.setDisks(new HashSet<VirtualDisk>());
		}

		Map<Integer, VirtualDisk> prevDisks = toIndexKeyedMap(node.getDisks());

		// Nothing stored and nothing reported: there is nothing to reconcile.
		if ((prevDisks == null) && ((disks == null) || (disks.size() == 0))) {
			return;
		} else if ((prevDisks != null) && ((disks == null) || (disks.size() == 0))) {
			// The VM reports no disks, so every stored disk is dropped.
			node.getDisks().clear();
		} else {

			for (Iterator<VirtualDisk> diskItr = disks.iterator(); diskItr.hasNext();) {
				disk = diskItr.next();

				if (isTraceEnabled()) {
					trace("Processing new disk " + disk.getFilenameOnDatastore() + " at index " + disk.getIndex());
				}

				// A disk without a backing datastore is only warned about and never marked, so an
				// older disk at that index is pruned below.
				if (disk.getDatastore() != null) {
					origDisk = prevDisks != null
							? (VirtualDisk) prevDisks.get(Integer.valueOf(disk.getIndex()))
							: null;

					if (origDisk != null) {
						if (isTraceEnabled()) {
							trace("Found original disk " + origDisk.getFilenameOnDatastore() + " at index "
									+ origDisk.getIndex());
						}
					} else {
						if (isTraceEnabled()) {
							trace("No existing disk found at index " + disk.getIndex());
						}
					}

					// Finds the datastore by name within this system; saveGroups and saveVms save
					// datastores before any VM, so the lookup normally finds the row saved earlier
					// in this import.
					ds = (Datastore) getDatastoreDao()
							.getByName(disk.getDatastore().getName(), getStatus().getVirtualManagementSystem());

					if (origDisk == null) {
						origDisk = new VirtualDisk();
						if (node.getDisks() != null) {
							node.getDisks().add(origDisk);
						} else {
							Set<VirtualDisk> diskSet = new HashSet<VirtualDisk>(1);
							diskSet.add(origDisk);
							node.setDisks(diskSet);
						}
					}

					origDisk.setCapacity(disk.getCapacity());
					origDisk.setFilenameOnDatastore(disk.getFilenameOnDatastore());
					origDisk.setIndex(disk.getIndex());
					origDisk.setDatastore(ds);
					origDisk.getTransientValues().put(DISK_UPDATE_MAP_KEY, Boolean.TRUE);
				} else {
					warn("Disk " + disk.getFilenameOnDatastore() + " for machine " + node.getName()
							+ " has no backing datastore.  Ignoring");
				}
			}
		}

		// Removes every disk not written during this pass, including those from earlier imports at
		// indexes the VM no longer reports.
		for(Iterator<VirtualDisk> diskItr = node.getDisks().iterator(); diskItr.hasNext();) {
			disk = diskItr.next();
			if (!disk.getTransientValues().containsKey(DISK_UPDATE_MAP_KEY))
				diskItr.remove();
		}
	}

	/**
	 * Overwrites the six hardware keys and keeps any other entries. Memory is converted from KB to
	 * GB by dividing by 1048576; for example 16777216 KB is stored as "16.0".
	 */
	private void updateHostHardware(VmHost vmHost, Host host) {
		Map<String,String> hwInfo = vmHost.getHardwareInformation();
		
		if( hwInfo == null ) {
			hwInfo = new HashMap<String,String>();
			vmHost.setHardwareInformation(hwInfo);
		}
		
		hwInfo.put(VmHostHardware.MODEL.name(), host.getModel());
		hwInfo.put(VmHostHardware.VENDOR.name(), host.getVendor());
		hwInfo.put(VmHostHardware.MEMORY_GB.name(), Double.toString(host.getMemorySizeKb()/1048576d));
		hwInfo.put(VmHostHardware.CPU_SOCKET_COUNT.name(), Integer.toString(host.getNumberCpuSockets()));
		hwInfo.put(VmHostHardware.CPU_CORE_COUNT.name(), Integer.toString(host.getNumberCpuCores()));
		hwInfo.put(VmHostHardware.CPU_SPEED_MHZ.name(), Float.toString(host.getCpuSpeedMhz()));
	}
	
	/**
	 * Handles each host id once per import: it loads the host by VM id or creates it, marks it
	 * ADDED, UPDATED (name changed) or NOCHANGE, and refreshes its hardware and import time. Then,
	 * in a second transaction, it links the node to that host when its current host differs.
	 */
	private VmHost processVmHost(Node node, VirtualMachine vm) {
		VmHost vmHost;
		Host host = vm.getCurrentHost();

		// A host already handled in this import is reused from the map without another database
		// round trip.
		vmHost = vmHostStatusMap.containsKey(host.getId().toString()) ? 
				(VmHost)vmHostStatusMap.get(host.getId().toString()).getDaoObject() : null;
		
		if(vmHost == null) {
			final VmHostImportStatus vmHostImportStatus = new VmHostImportStatus();
			vmHostImportStatus.setVmObject(host);

			// The status entry is stored before the transaction, so a host whose save fails is
			// still reported under its id.
			vmHostStatusMap.put(host.getId().toString(), vmHostImportStatus);
			
			TransactionTemplate tt = createTransactionTemplate(false);
			
			try{
				vmHost = (VmHost)tt.execute(new TransactionCallback() {
					@Override
					public Object doInTransaction(TransactionStatus status) {
						VmHost vmHost = getVmHostDao().getByVmId(getStatus().getVirtualManagementSystem(), 
								host.getId().toString());

						if (vmHost == null) {
							vmHost = new VmHost();
							vmHost.setName(host.getName());
							vmHost.setVmId(host.getId().toString());
							vmHost.setVirtualManagementSystem(getStatus().getVirtualManagementSystem());
							vmHostImportStatus.setImportResult(ImportResult.ADDED);
						} else if (!host.getName().equals(vmHost.getName())) {
							vmHost.setName(host.getName());
							vmHostImportStatus.setImportResult(ImportResult.UPDATED);
						} else {
							vmHostImportStatus.setImportResult(ImportResult.NOCHANGE);
						}

						updateHostHardware(vmHost, host);
						vmHost.setImportTime(new Date());

						return getVmHostDao().save(vmHost);
					}
				});
			} catch(final Exception e) {
				error("Failed to find/add/update vm host: "+host.getName(), e);
				vmHostImportStatus.setImportResult(ImportResult.FAILED);
				importFailure = true;
			}
			vmHostImportStatus.setName(vmHost.getName());
			vmHostImportStatus.setDaoObject(vmHost);
			
			// Counts distinct hosts, since this block runs only the first time a host id is seen.
			getStatus().setHostsProcessedFromVirtualManagementSystem(getStatus().getHostsProcessedFromVirtualManagementSystem()+1);
		}
		
		// Hosts are compared by id because the node and the host may come from different
		// transactions.
		if (node.getVmHost() == null || (node.getVmHost().getId() != vmHost.getId()) ){

			final VmHost finalVmHost = vmHost;
			
			TransactionTemplate tt = createTransactionTemplate(false);

			try{	
				tt.execute(new TransactionCallbackWithoutResult() {
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						// Both rows are reloaded by id inside this transaction so the change is
						// made on instances belonging to it.
						VmHost nodeVmHost = (VmHost) getVmHostDao().getById(finalVmHost.getId());
						Node hostAssocNode = (Node) getNodeDao().getById(node.getId());
						hostAssocNode.setVmHost(nodeVmHost);
						getNodeDao().save(hostAssocNode);
					}
				});
				
				// A changed host makes an unchanged node count as UPDATED; ADDED and UPDATED
				// results are left as they are. processVirtualMachine always registers the node's
				// entry before calling here.
				if( nodeStatusMap.get(vm.getId()).getImportResult() == ImportResult.NOCHANGE ){
					nodeStatusMap.get(vm.getId()).setImportResult(ImportResult.UPDATED);
				}
			} catch(final Exception e) {
				error("Failed to associate vm " + node.getName() + " with host " + vmHost.getName(), e);
				nodeStatusMap.get(vm.getId()).setImportResult(ImportResult.FAILED);
				importFailure = true;
			}
		}

		return vmHost;
	}
	
	/**
	 * Finds or creates the node for one VM and returns it saved, or null when the VM was excluded,
	 * deleted or failed. A VM whose entry already holds a node returns that node at once. The two
	 * sets are shared across the whole import so that two VMs cannot claim the same existing node
	 * by hostname or name.
	 */
	private Node processVirtualMachine(VirtualMachine vm, final VirtualManagementSystem vms, boolean allowCheckByName, 
			Set<String> lookupByName, Set<String> lookupByFqhn, final Collection<Pattern> vmExcludePatterns) {
		Node node;
		
		// A VM is excluded when any pattern matches its whole name; matching uses the raw name,
		// before privatization.
		boolean excludeVm = vmExcludePatterns.stream().anyMatch(p -> p.matcher(vm.getName()).matches());

		if( isTraceEnabled() && excludeVm){
			trace("VM "+vm.getName()+" matched an exclude pattern "+vmExcludePatterns.size()+", will ignore/delete");
		}

		// A non-null stored node means this VM id was handled earlier in this import, for example
		// as a member of a parent group; it is returned as is.
		node = nodeStatusMap.containsKey(vm.getId()) ? 
				(Node)nodeStatusMap.get(vm.getId()).getDaoObject() : null;

		if (node == null) {
			final AtomicBoolean multipleVms = new AtomicBoolean();
			final NodeImportStatus nodeImportStatus = new NodeImportStatus();
			if( excludeVm ) {
				nodeImportStatus.setImportResult(ImportResult.IGNORED);
			}
					
			nodeImportStatus.setVmObject(vm);
			
			// Registered before any lookup, so processVmHost and later calls for the same VM find
			// this entry.
			nodeStatusMap.put(vm.getId(), nodeImportStatus);

			final String hwProfile = convertVmIdToHardwareProfile(vm.getId());

			// Name and hostname are replaced by their privatized forms before logging, lookups and
			// storage. A missing transformer throws here, outside the try block, so the whole
			// import ends with an error.
			vm.setName(privatizeStringIfNecessary(vm.getName()));
			vm.setHostname(privatizeStringIfNecessary(vm.getHostname()));

			if(isDebugEnabled()) {
				debug("Processing VM " + vm.getName() + ", unique ID: "
						+ vm.getId() + ", converted HW profile: " + hwProfile);
			}

			if (hwProfile != null) {
				TransactionTemplate tt = createTransactionTemplate(false);

				try{
					node = (Node)tt.execute(new TransactionCallback() {
						@Override
						public Object doInTransaction(TransactionStatus status) {
							Node node = getNodeDao().getByHardwareProfile(hwProfile);

							// Set only when the portal uses non-persistent desktops. Without it a
							// hardware-profile miss always creates a new node, and the hostname
							// and name fallbacks are skipped.
							if (allowCheckByName) {
								// VMware can have pools of non-persistent
								// machines. In some cases, these have conflicting HW Profiles
								if (node != null) {
									// Gateways keep their hardware-profile match regardless of
									// name; for other nodes the names are compared ignoring case.
									if (node.getType() != PolicyNodeType.GATEWAY && !vm.getName().equalsIgnoreCase(node.getName())) {
										warn("Machine found with uuid " + hwProfile
												+ " does not have same name as vm with uuid.  Will lookup by fqhn/name");
										node = null;
									}
								}

								if (isTraceEnabled()) {
									trace("vm/node: " + vm.getName() + ", node by hwid: "
											+ (node != null ? node.getName() : "n/a"));
								}

								if (node == null) {
									Collection<Node> nodesByName = null;

									if (vm.getHostname() != null) {
										nodesByName = getNodeDao()
												.getByFqmn(vm.getHostname());

										// An FQMN match is dropped when that hostname was already
										// claimed by another VM, or when more than one node has
										// it; the lookup then falls back to the name.
										if( nodesByName.size() > 0 ) {
											if( lookupByFqhn.contains(vm.getHostname())) {
												if (isTraceEnabled()) {
													trace("Found machine by hostname " + vm.getHostname()
													+ " but already processed a machine with this FQHN.  Will lookup by name");
												}
												nodesByName = null;
											} else if( nodesByName.size() > 1 ) {
												warn("More than one node found with FQHN: "
														+ vm.getHostname() + ", will check by name");

												nodesByName = null;
											}
										}
									}

									// fallback: check by name, ensuring not already processed

									if (nodesByName == null || nodesByName.size() == 0) {
										if (isTraceEnabled()) {
											trace("No existing node found with fqhn: "
													+ vm.getHostname() + ", will check by name");
										}

										// The name lookup is limited to this system, unlike the
										// FQMN lookup above.
										nodesByName = getNodeDao().getByName(vm.getName(), vms);

										if (isTraceEnabled()) {
											trace(nodesByName.size() + " nodes found with name: " + vm.getName());

										}

										// A name already claimed gives an empty result, so a new
										// node is created instead of reusing another VM's node.
										if (nodesByName.size() > 0 && lookupByName.contains(vm.getName())) {
											if (isTraceEnabled()) {
												trace("Found machine by name " + vm.getName()
												+ " but already processed a machine with this name.  Will create new machine");
											}
											nodesByName.clear();
										}
									}

									// Still null here means FQMN and name lookups were both
									// skipped; an empty collection means nothing matched.
									if ( nodesByName != null) {
										switch (nodesByName.size()) {
										case 0:
											break;
										case 1:
											node = (Node) nodesByName.iterator().next();
											// A single match from another system is rejected; an
											// accepted match records its hostname and name as
											// claimed.
											if( node.getVirtualManagementSystem() != null ) {
												// if the node has a VMS assigned, make sure that 
												// it's from this hub
												if( node.getVirtualManagementSystem().getId() != vms.getId()) {
													node = null;
												}
											}
											if( node != null ) {
												lookupByFqhn.add(vm.getHostname());
												lookupByName.add(vm.getName());
											}
											break;
										// Several nodes with the same name: the flag is set and
										// the exception rolls this transaction back. The catch
										// below then marks the VM FAILED without setting
										// importFailure.
										default:
											// throw exception to roll back the transaction
											multipleVms.set(true);
											node = null;
											throw new IllegalStateException(
													"More than one existing node found for vm name: "
															+ vm.getName() + ".  Cannot associate");
										}
									}
								}
							}

							// No usable node: create one unless the VM is excluded, in which case
							// the result stays IGNORED and null is returned.
							if (node == null) {
								if( !excludeVm ) {
									if (isDebugEnabled()) {
										debug("No existing node found with HW profile.  Creating new");
									}
									node = createNewNode(vm, hwProfile);
									nodeImportStatus.setImportResult(ImportResult.ADDED);
								} else if( isDebugEnabled() ){
									debug("Ignoring excluded VM");
								}
							} else {
								if( isDebugEnabled() ) {
									debug("Found node: "+node.getName());
								}
								if( excludeVm ){
									if( isDebugEnabled() ){
										debug("Found node should be excluded, removing");
									}

									// An existing node for an excluded VM is deleted in this
									// transaction and reported as DELETED.
									getNodeDao().delete(node);
									nodeImportStatus.setImportResult(ImportResult.DELETED);
									node = null;
								} else {
									if (nodeChanged(node, vm, hwProfile)) {
										if (isTraceEnabled()) {
											trace("Node " + vm.getName() + " has changed");
										}

										nodeImportStatus.setImportResult(ImportResult.UPDATED);
									} else {
										if (isTraceEnabled()) {
											trace("Node " + vm.getName() + " has not changed");
										}
										nodeImportStatus.setImportResult(ImportResult.NOCHANGE);
									}
								}
							}

							if( node != null ) {
								nodeImportStatus.setName(node.getName());
								if( nodeImportStatus.getImportResult() != ImportResult.DELETED ) {
									// Every kept node gets a fresh import time, whether added,
									// updated or unchanged.
									node.setImportTime(new Date());

									if (vm.getMemoryMb() != null) {
										if (node.getHardwareInformation() == null) {
											node.setHardwareInformation(new HardwareInformation());
										}
										node.getHardwareInformation().setMemoryMb(vm.getMemoryMb());
									}

									// only set the boot time for nodes without an iHost version
									if( vm.getLastBootTime() != null ) {
										if (node.getIHostVersion() == null) {
											node.setLastBootTime(vm.getLastBootTime());
										}
									}
									if (vm.getMemoryMb() != null) {
										if (node.getHardwareInformation() == null) {
											node.setHardwareInformation(new HardwareInformation());
										}
										node.getHardwareInformation().setMemoryMb(vm.getMemoryMb());
									}

									// CPU entries are only added when the node has none. One entry
									// per CPU is made, and only when a model is known; a missing
									// core count means 1. For example numCpu 4 with a model and no
									// core count gives four entries of one core each. A CPU speed
									// is expected whenever a model is present.
									if (vm.getNumCpu() != null) {
										if (node.getHardwareInformation() == null) {
											node.setHardwareInformation(new HardwareInformation());
										}

										if (node.getHardwareInformation().getCpus() == null || node
												.getHardwareInformation().getCpus().size() == 0) {
											Collection<CpuInformation> cpuInfos = new ArrayList<CpuInformation>(
													vm.getNumCpu().intValue());
											CpuInformation cpuInfo = null;

											for (int i = 0; i < vm.getNumCpu().intValue() && vm
													.getCpuModel() != null; i++) {
												cpuInfo = new CpuInformation();
												cpuInfo.setModel(vm.getCpuModel());
												cpuInfo.setSpeedMhz(vm.getCpuSpeedMhz().floatValue());
												cpuInfo.setCoreCount(vm.getCpuCoreCount() != null ? vm
														.getCpuCoreCount().intValue() : 1);
												cpuInfos.add(cpuInfo);
											}
											if (cpuInfos.size() > 0) {
												if (node.getHardwareInformation().getCpus() != null) {
													node.getHardwareInformation().getCpus().addAll(cpuInfos);
												} else {
													node.getHardwareInformation().setCpus(cpuInfos);
												}
											}
										}
									}
									// Disks are reconciled before the save so they are stored
									// together with the node; the returned instance replaces the
									// local reference.
									updateNodeDisks(node, vm.getDisks());
									node = (Node) getNodeDao().save(node);
								} else {
									trace("Node "+node.getName()+" was removed");
									node = null;
								}
							}

							return node;
						}
					});
				}catch(final Exception e) {
					// The transaction has rolled back, so nothing for this VM was stored; the
					// local node is still null.
					error("Failed to find/add/update VM: " + vm.getName(), e);
					nodeImportStatus.setImportResult(ImportResult.FAILED);
					// Only a failure other than the several-nodes case sets importFailure and so
					// blocks removals.
					importFailure |= !multipleVms.get();
				}
			} else {
				// Without a hardware profile the VM cannot be looked up or created at all.
				error("Could not determine HW profile for VM: " + vm.getName());
				nodeImportStatus.setImportResult(ImportResult.FAILED);
				importFailure = true;
			}

			// May be null if the VM was excluded or the transaction rolled back;
			// the status has been set accordingly
			if( node != null ) {
				nodeImportStatus.setDaoObject(node);
				
				getStatus()
					.setNodesProcessedFromVirtualManagementSystem(
							getStatus().getNodesProcessedFromVirtualManagementSystem() + 1);
			
				// Host handling happens only for a saved node whose VM reports a current host.
				if( vm.getCurrentHost() != null ) {
					processVmHost(node, vm);
				}
			}
		}

		return node;
	}

	/**
	 * Prepends each ancestor's name with "->" while walking up, and stops at the first parent that
	 * is not a grouping object or that is a system group. Example: system root R, child A,
	 * grandchild B gives "A->B" for B.
	 */
	private String constructNodeGroupName(AbstractGroupingVirtualObject vmGroup) {
		if (isDebugEnabled()) {
			debug("Constructing nodegroup name from group: " + vmGroup.getName());
		}

		StringBuffer nameBuf = new StringBuffer(vmGroup.getName());

		for (AbstractVirtualObject parent = vmGroup.getParent(); parent != null; parent = (AbstractVirtualObject) ((AbstractGroupingVirtualObject) parent)
				.getParent()) {

			if (!(parent instanceof AbstractGroupingVirtualObject)
					|| isSystemGroup((AbstractGroupingVirtualObject) parent)) {
				break;
			}

			if (isDebugEnabled()) {
				debug("Appending parent: " + parent);
			}
			nameBuf.insert(0, "->");
			nameBuf.insert(0, parent.getName());
		}

		if (isDebugEnabled()) {
			debug("Final name is: " + nameBuf);
		}

		return nameBuf.toString();
	}

	/**
	 * Looks up or creates the node group once per constructed name, stamps its import time and
	 * saves it in its own transaction. A group that already existed keeps a null result here;
	 * processGroup or the association step fills it in later. On failure the group stays null and
	 * is marked FAILED.
	 */
	private NodeGroup getNodeGroup(final AbstractGroupingVirtualObject<VirtualMachine, ? extends AbstractGroupingVirtualObject> vmGroup
			, final String ngName) {
		NodeGroup ng = nodeGroupStatusMap.containsKey(ngName) ? (NodeGroup) nodeGroupStatusMap.get(ngName).getDaoObject() : null;

		if( ng == null ) {
			final NodeGroupImportStatus nodeGroupImportStatus = new NodeGroupImportStatus(); 

			nodeGroupImportStatus.setVmObject(vmGroup);
			nodeGroupImportStatus.setName(ngName);

			// The entry is stored before the transaction, so a group whose save fails is still
			// listed with a FAILED result.
			nodeGroupStatusMap.put(ngName, nodeGroupImportStatus);

			try {
				TransactionTemplate tt = createTransactionTemplate(false);

				ng = (NodeGroup) tt.execute(new TransactionCallback() {
					@Override
					public Object doInTransaction(TransactionStatus status) {
						NodeGroup ng = getNodeGroupDao().getByNameAndVirtualManagementSystem(ngName,
								getStatus().getVirtualManagementSystem());

						if (ng == null) {
							if (isDebugEnabled()) {
								debug("No group found with name " + vmGroup.getName() + ", will create new");
							}
							ng = getDataObjectFactory().createNodeGroup();
							ng.setName(ngName);
							ng.setVirtualManagementSystem(getStatus().getVirtualManagementSystem());
							nodeGroupImportStatus.setImportResult(ImportResult.ADDED);
						} else if (isDebugEnabled()) {
							debug("Found existing group with name " + vmGroup.getName());
						}

						//
						// Set the import time for all encountered groups so we can
						// track groups that are no longer present
						//
						if (isTraceEnabled()) {
							trace("Group is new or first time encountering existing.. setting import time");
						}
						ng.setImportTime(new Date());
						ng = (NodeGroup) getNodeGroupDao().save(ng);
						nodeGroupImportStatus.setDaoObject(ng);
						// The processed count is raised inside the callback, before the commit.
						getStatus().setGroupsProcessedFromVirtualManagementSystem(
								getStatus().getGroupsProcessedFromVirtualManagementSystem() + 1);
						return ng;
					}
				});
			}catch(Exception e) {
				error("Failed to find/add/update VM group: "+vmGroup.getName());
				nodeGroupImportStatus.setImportResult(ImportResult.FAILED);
				importFailure = true;
			}
		}

		return ng;
	}

	/**
	 * Collects the group's direct members and then, depth first, those of every subgroup, keeping
	 * duplicates. So a parent group's member ids also cover all of its descendants' VMs.
	 */
	private Collection<VirtualMachine> flattenGroup(AbstractGroupingVirtualObject<VirtualMachine, ? extends AbstractGroupingVirtualObject> vmGroup) {
		ArrayList<VirtualMachine> members = new ArrayList<VirtualMachine>(vmGroup.getMembers() != null ? vmGroup.getMembers().size() : 0);

		if(vmGroup.getMembers() != null ) {
			members.addAll(vmGroup.getMembers());
		}

		if( vmGroup.getSubGroups() != null ) {
			for( AbstractGroupingVirtualObject childGroup : vmGroup.getSubGroups() ) {
				members.addAll( flattenGroup( childGroup ) );
			}
		}

		return members;
	}

	/**
	 * Output order follows the input; duplicates are kept.
	 */
	private Collection<Integer> toIdCollection(Collection<Node> nodes) {
		Collection<Integer> ids = new ArrayList<Integer>(nodes.size());

		for (Node node : nodes) {
			ids.add(node.getId());
		}

		return ids;
	}

	/**
	 * Any size difference counts as changed without computing the disjunction (logged as -1);
	 * equal sizes count as changed only if the symmetric difference is non-empty. Example: {1,2,3}
	 * against {1,2,4} gives disjunction {3,4}, size 2, so true.
	 */
	private boolean hasGroupMembershipChanged(Collection<Integer> originalIds, Collection<Integer> newIds) {
		int disjunctionSize;
		int oldSize = originalIds.size();
		int nowSize = newIds.size();

		disjunctionSize = oldSize == nowSize ? CollectionUtils.disjunction(originalIds, newIds).size() : -1;

		if (isTraceEnabled()) {
			trace("Old member size: " + oldSize + ", new size: " + nowSize + ", disjunction size: " + disjunctionSize);
		}

		return oldSize != nowSize || disjunctionSize > 0;
	}

	private void updateAssociations() {
		// Host groups must be prepared first because they add entries to nodeGroupStatusMap, which
		// updateVmGroupAssociations then walks.
		prepareVmHostsAssociations();
		updateVmGroupAssociations();
	}

	/**
	 * Only the two VMware center types have host groups, named "VMware Host " plus the host name,
	 * for example "VMware Host esx01". Any other type throws, which ends the association step.
	 */
	private String getVmHostGroupName( String name ) {
		String prefix = null;
		
		switch(status.getVirtualManagementSystem().getType()) {
		case VMWARE_VC_1X:
		case VMWARE_VC_2X:
			prefix = "VMware Host";
			return prefix+" "+name;
		}
		
		throw new IllegalArgumentException("Unsupported VM type: "+status.getVirtualManagementSystem().getType());
	}
	
	/**
	 * For every kept node whose VM has a current host, makes sure a host group exists in
	 * nodeGroupStatusMap, links the stored host to it if the host has no group, and adds the
	 * node's id to its member ids. Each host group is found or created once, in its own
	 * transaction.
	 */
	private void prepareVmHostsAssociations() {
		TransactionTemplate tt = createTransactionTemplate(false);
		NodeGroupImportStatus groupImportStatus = null;

		for(final NodeImportStatus nodeImportStatus : nodeStatusMap.values()) {
			if (nodeImportStatus.getImportResult() != ImportResult.IGNORED 
					&& nodeImportStatus.getImportResult() != ImportResult.FAILED 
					&& nodeImportStatus.getImportResult() != ImportResult.DELETED 
					&& nodeImportStatus.getVmObject().getCurrentHost() != null ) {
				final String hostGroupName = getVmHostGroupName( ((VirtualMachine) nodeImportStatus.getVmObject()).getCurrentHost().getName());

				groupImportStatus = (NodeGroupImportStatus) nodeGroupStatusMap.get(hostGroupName);
				
				// First node on this host: the group is found or created now; later nodes on the
				// same host reuse the map entry.
				if (groupImportStatus == null) {
					final NodeGroupImportStatus innerStatus = new NodeGroupImportStatus();
					
					innerStatus.setName(hostGroupName);

					try{
						innerStatus.setDaoObject((NodeGroup) tt
								.execute(new TransactionCallback() {
									@Override
									public Object doInTransaction(
											TransactionStatus txStatus) {
										NodeGroup group;

										if (isTraceEnabled()) {
											trace("Associating node " + nodeImportStatus + 
													" with host group " + hostGroupName);
										}

										group = (NodeGroup) getNodeGroupDao()
												.getByNameAndVirtualManagementSystem(
														hostGroupName, 
														status.getVirtualManagementSystem());

										if (group == null) {
											if (isDebugEnabled()) {
												debug("Host group " + hostGroupName + " does not exist yet, will create");
											}
											group = getDataObjectFactory()
													.createNodeGroup();
											group.setName(hostGroupName);
											group.setVirtualManagementSystem(status.getVirtualManagementSystem());
											group = (NodeGroup) getNodeGroupDao()
													.save(group);
											innerStatus.setImportResult(ImportResult.ADDED);

											if (isDebugEnabled()) {
												debug("Added new host group: " + hostGroupName);
											}
										} else {
											if (isDebugEnabled()) {
												debug("Found existing host group: " + hostGroupName);
											}
											innerStatus.setImportResult(ImportResult.NOCHANGE);
										}

										// associate host DAO object with group if none
										// already
										VmHost host = getVmHostDao()
												.getByVmId(
														getStatus().getVirtualManagementSystem(),
														((VirtualMachine) nodeImportStatus.getVmObject())
																.getCurrentHost().getId().toString());

										// An existing group link on the host is never replaced
										// here.
										if (host != null
												&& host.getMemberGroup() == null) {
											host.setMemberGroup(group);
											getVmHostDao().save(host);
										}

										return group;
									}
								}));
					}catch(Exception e) {
						error("Error getting VM host group: "+innerStatus.getName(), e);
						importFailure = true;
					}
					// The entry is stored even after a failed transaction; it then has no group,
					// and updateVmGroupAssociations reports it as missing.
					groupImportStatus = innerStatus;
					nodeGroupStatusMap.put(hostGroupName, groupImportStatus);
				} 
				
				Set<Integer> memberIds = groupImportStatus.getMemberIds();
				
				// The field initializer already provides a set; this guards entries whose set was
				// replaced with null.
				if (memberIds == null) {
					memberIds = new HashSet<Integer>();
					groupImportStatus.setMemberIds(memberIds);
				}

				if (nodeImportStatus.getDaoObject() != null) {
					if (isTraceEnabled()) {
						trace("Adding node " + nodeImportStatus.getDaoObject().getName() + "/" + nodeImportStatus.getDaoObject().getId() + " to host group: "
								+ groupImportStatus.getName());
					}
					memberIds.add(nodeImportStatus.getDaoObject().getId());
				} else {
					if (nodeImportStatus.getImportResult() != ImportResult.IGNORED && nodeImportStatus.getImportResult() != ImportResult.DELETED ) {
						warn("No persistent entity found for VM object;" + nodeImportStatus.getVmObject());
					}
				}
			}
		}
	}
	
	/**
	 * Writes the collected member ids to each stored group that is not IGNORED or DELETED, each
	 * group in its own transaction. New groups get every member added; existing groups are
	 * rewritten only when membership changed, and are then marked UPDATED. A failure marks that
	 * group FAILED and sets importFailure.
	 */
	private void updateVmGroupAssociations() {
		TransactionTemplate tt = createTransactionTemplate(false);

		for(final NodeGroupImportStatus nodeGroupImportStatus : nodeGroupStatusMap.values()) {
			if (nodeGroupImportStatus.getDaoObject() != null) {
				if (nodeGroupImportStatus.getImportResult() != ImportResult.IGNORED && nodeGroupImportStatus.getImportResult() != ImportResult.DELETED ) {
					if(isDebugEnabled()) {
						debug("Processing group associations for: "+nodeGroupImportStatus);
					}
					
					try {
						tt.execute(new TransactionCallback() {
							@Override
							public Object doInTransaction(TransactionStatus status) {
								NodeGroup ng;

								ng = (NodeGroup) getNodeGroupDao().getById(
										((NodeGroup) nodeGroupImportStatus
												.getDaoObject()).getId());

								// ADDED groups are filled without comparing against their stored
								// members.
								if (nodeGroupImportStatus.getImportResult() != null
										&& nodeGroupImportStatus.getImportResult() == ImportResult.ADDED) {
									// group is new, just associate all members
									if (ng.getMembers() == null) {
										ng.setMembers(new HashSet<Node>());
									}

									for (Integer memberId : nodeGroupImportStatus
											.getMemberIds()) {
										ng.getMembers().add(
												(Node) getNodeDao().getById(memberId));
									}

									getNodeGroupDao().save(ng);

								} else {
									// group previously existed. Associate group with members if membership changed
									final NodeGroup existingGroup = (NodeGroup) getNodeGroupDao().getById(ng.getId());

									// Compares stored membership with this import's ids; when they
									// differ the stored set is cleared and rebuilt, so members
									// missing from this import leave the group.
									if (existingGroup.getMembers() == null) {
										ng.setMembers(new HashSet<Node>());
									}

									if (hasGroupMembershipChanged(
											toIdCollection(existingGroup.getMembers()), nodeGroupImportStatus.getMemberIds())) {
										existingGroup.getMembers().clear();

										for (Integer memberId : nodeGroupImportStatus
												.getMemberIds()) {
											existingGroup.getMembers().add(
													(Node) getNodeDao().getById(memberId));
										}

										getNodeGroupDao().save(existingGroup);
										nodeGroupImportStatus.setImportResult(ImportResult.UPDATED);

									}
								}
								return null;
							}
						});
					}catch(Exception e) {
						error("Error associating VMs with group: "+nodeGroupImportStatus.getName(), e);
						nodeGroupImportStatus.setImportResult(ImportResult.FAILED);
						importFailure = true;
					}
				}
			} else {
				// Excluded and deleted entries are expected to have no stored group; any other is
				// logged, as a warning when a source group exists, as an error otherwise.
				if (nodeGroupImportStatus.getImportResult() != ImportResult.IGNORED && nodeGroupImportStatus.getImportResult() != ImportResult.DELETED ) {
					if( nodeGroupImportStatus.getVmObject() != null ) {
						warn("Missing group DAO object association: "+nodeGroupImportStatus.getVmObject().getName());
					} else {
						error("Missing group VM and DAO object assocation: "+nodeGroupImportStatus.getName());
					}
				}
			}
		}
	}

	/**
	 * A normal group gets its node group, then every VM in it and its descendants is processed and
	 * the resulting node ids are added as members. A system group is registered as IGNORED, and
	 * only its direct VMs are processed, without any group membership. Subgroups are then handled
	 * recursively, and their VMs come back from the node map.
	 */
	@SuppressWarnings("rawtypes")
	private void processGroup(AbstractGroupingVirtualObject<VirtualMachine, ? extends AbstractGroupingVirtualObject> parent
			, final AbstractGroupingVirtualObject<VirtualMachine, ? extends AbstractGroupingVirtualObject> vmGroup
			, final VirtualManagementSystem vms, boolean allowVmCheckByName, Set<String> lookupByName, Set<String> lookupByFqhn, final Collection<Pattern> vmExcludePatterns) {
		if (isDebugEnabled()) {
			debug("Processing VM group: " + vmGroup);
		}

		Node node;
		NodeGroup ng = null;
		final String ngName = constructNodeGroupName(vmGroup);

		node = null;
		// process the member VMs first so their ids can be associated
		// with the group afterwards
		if (!isSystemGroup(vmGroup)) {
			ng = getNodeGroup(vmGroup, ngName);
			
			// When the group failed or has no direct member list, nothing is added here; VMs in
			// subgroups are still handled by the recursion below.
			if( ng != null && vmGroup.getMembers() != null ) {
				if (isDebugEnabled()) {
					debug("Processing " + vmGroup.getMembers().size() + " group members");
				}
				// Sized from the direct members only; the flattened list can be larger.
				Collection<Node> groupNodes = new ArrayList<Node>(vmGroup.getMembers().size());

				for (VirtualMachine vm : flattenGroup( vmGroup ) ) {
					node = processVirtualMachine(vm, vms, allowVmCheckByName, lookupByFqhn, lookupByName, vmExcludePatterns);

					if (node != null) {
						groupNodes.add(node);
					}
				}
				// Only nodes that were saved contribute ids; excluded, deleted and failed VMs are
				// left out.
				nodeGroupStatusMap.get(ngName).getMemberIds().addAll(toIdCollection(groupNodes));
			}
		} else {
			final NodeGroupImportStatus nodeGroupImportStatus = new NodeGroupImportStatus();
			
			nodeGroupImportStatus.setVmObject(vmGroup);
			nodeGroupImportStatus.setImportResult(ImportResult.IGNORED);
			nodeGroupImportStatus.setName(ngName);
			
			nodeGroupStatusMap.put(vmGroup.getName(), nodeGroupImportStatus);

			if (vmGroup.getMembers() != null) {
				// process the virtual machines assuming that they might possibly
				// still be of interest
				for( VirtualMachine vm : vmGroup.getMembers() ) {
					processVirtualMachine(vm, vms, allowVmCheckByName, lookupByFqhn, lookupByName, vmExcludePatterns);
				}
			}
		}

		// Each subgroup is processed with this group as its parent; its name is rebuilt by
		// constructNodeGroupName from the parent chain.
		if (vmGroup.getSubGroups() != null) {
			for(AbstractGroupingVirtualObject subGroup : vmGroup.getSubGroups()) {
				processGroup( vmGroup, subGroup, vms, allowVmCheckByName, lookupByFqhn, lookupByName, vmExcludePatterns);
			}
		}
		
		// A still-empty result means getNodeGroup found an existing group and nothing else set
		// one, so it is reported as NOCHANGE.
		if (nodeGroupStatusMap.get(ngName).getImportResult() == null) {
			nodeGroupStatusMap.get(ngName).setImportResult(ImportResult.NOCHANGE);
		}
	}

	/**
	 * Walks groups, members and subgroups so every datastore referenced by a VM disk is saved
	 * before any node is processed.
	 */
	private void processDatastoresForGroups(Collection<? extends AbstractGroupingVirtualObject> groups) {
		if( groups != null ) {
			for( @SuppressWarnings("rawtypes") AbstractGroupingVirtualObject group : groups ) {
				processDatastoresForGroup( group );	
			}
		}
	}
	
	private void processDatastoresForGroup(AbstractGroupingVirtualObject group) {
		processDatastoresForVms( group.getMembers() );
		processDatastoresForGroups( group.getSubGroups() );
	}
	
	private void processDatastoresForVms(Collection<VirtualMachine> vms) {
		if( vms != null ) {
			for( VirtualMachine vm : vms ) {
				processDatastoreForVm( vm );
			}
		}
	}
	
	/**
	 * Every disk's datastore is resolved through getDatastore; the value itself is not used here.
	 * A VM with no disk list is only warned about.
	 */
	private void processDatastoreForVm( VirtualMachine vm ) {
		Datastore ds = null;
		
		if( vm.getDisks() != null ) {
			for( VirtualDisk vd : vm.getDisks() ) {
				ds = getDatastore( vd.getDatastore() );
				
				// TODO - support multiple DS's for a single VM?	
			}
		} else {
			warn( "No disks found associated with VM: "+vm.getName()+".  VM might be moving or being cloned" );
		}
	}
	
	/**
	 * Returns the stored datastore for a name, saving it the first time it is seen and again after
	 * an earlier failure. An existing row is always marked UPDATED; all of its values are
	 * refreshed from the system's copy and its import time is stamped.
	 */
	private Datastore getDatastore( Datastore ds ) {
		Datastore savedDs;
		
		if( ds == null ) {
			return null;
		}

		if( datastoreStatusMap.get( ds.getName() ) != null && datastoreStatusMap.get( ds.getName() ).getImportResult() != ImportResult.FAILED ) { 
			return (Datastore) datastoreStatusMap.get( ds.getName() ).getDaoObject();
		}
		
		
		final DatastoreImportStatus importStatus = new DatastoreImportStatus();
		
		importStatus.setName( ds.getName() );
		
		savedDs = null;
		
		try {
			TransactionTemplate tt = createTransactionTemplate(false);

			savedDs = (Datastore)tt.execute(new TransactionCallback() {
				@Override
				public Object doInTransaction(TransactionStatus txStatus) {
					Datastore innerDs = getDatastoreDao().getByName(ds.getName(), status.getVirtualManagementSystem());

					if( innerDs == null ) {
						innerDs = new Datastore();
						innerDs.setName(ds.getName());
						innerDs.setVirtualManagementSystem(status.getVirtualManagementSystem());
						importStatus.setImportResult(ImportResult.ADDED);
					} else {
						importStatus.setImportResult(ImportResult.UPDATED);
					}

					innerDs.setAvailable(ds.isAvailable());
					innerDs.setAccessedByMultipleHosts(ds.isAccessedByMultipleHosts());
					innerDs.setFreeSpace(ds.getFreeSpace());
					innerDs.setCapacity(ds.getCapacity());
					innerDs.setImportTime(new Date());
					innerDs.setType(ds.getType());
					innerDs.setUri(ds.getUri());
					innerDs.setDiskNames(ds.getDiskNames());
					
					return getDatastoreDao().save(innerDs);
				}
			});

			importStatus.setDaoObject(savedDs);

		} catch(Exception e){
			importStatus.setImportResult(ImportResult.FAILED);
			error("Failed to save/update datastore: "+ds.getName(), e);
			importFailure = true;
		} finally {
			// The count is raised only the first time a name is met, so a retry after a failure is
			// not counted twice; the new status then replaces the old one.
			if( datastoreStatusMap.get( ds.getName() ) == null ){
				getStatus().setDatastoresProcessedFromVirtualManagementSystem(
						getStatus().getDatastoresProcessedFromVirtualManagementSystem() + 1);
			}

			datastoreStatusMap.put( ds.getName(), importStatus );
		}	
		
		return importStatus.getDaoObject(); 
	}
	
	/**
	 * Sets the SAVING_OBJECTS state, saves every datastore first so that updateNodeDisks can find
	 * them by name, and then processes each top-level group.
	 */
	private void saveGroups(Collection<? extends AbstractGroupingVirtualObject> groups, VirtualManagementSystem vms 
			, boolean allowVmCheckByName, Set<String> lookupByName, Set<String> lookupByFqhn, Collection<Pattern> vmExcludePatterns) {
		if( isDebugEnabled() ){
			debug("Saving "+groups.size()+" groups");
		}

		getStatus().setState(VirtualManagementSystemImportState.SAVING_OBJECTS);

		// resolve the datastores referenced by the VM disks up front
		processDatastoresForGroups( groups );
		
		//
		// each DB-level save/update runs in its own transaction
		//
		for (AbstractGroupingVirtualObject  group : groups) {
			// Top-level groups start with no parent, so their names carry no prefix.
			processGroup( null, group, vms, allowVmCheckByName, lookupByFqhn, lookupByName, vmExcludePatterns );
		}
	}
	
	/**
	 * Flat mode: datastores first, then each VM; no groups or host groups are created in this
	 * path.
	 */
	private void saveVms(Collection<VirtualMachine> vmCol, VirtualManagementSystem vms
			, boolean allowVmCheckByName, Set<String> lookupByName, Set<String> lookupByFqhn, final Collection<Pattern> vmExcludePatterns) {
		getStatus().setState(VirtualManagementSystemImportState.SAVING_OBJECTS);
		processDatastoresForVms(vmCol);

		for (VirtualMachine vm : vmCol) {
			processVirtualMachine(vm, vms, allowVmCheckByName, lookupByFqhn, lookupByName, vmExcludePatterns);
		}
	}

	/**
	 * Loads every policy and keeps only those whose dirty status id is 2 or 3.
	 */
	protected Collection<Policy> getPossiblyAffectedPolicies() {
		List<Policy> allPolicies = getPolicyDao().getAll(false);
		Collection<Policy> dirtyOrModifiedPolicies = new ArrayList<Policy>(allPolicies.size());

		for (Policy policy : allPolicies) {
			if (policy.getDirtyStatusId() == 2
					|| policy.getDirtyStatusId() == 3)
				dirtyOrModifiedPolicies.add(policy);
		}

		return dirtyOrModifiedPolicies;
	}

	@Override
	@Transactional
	public void run() {
		// The thread's priority is remembered so the finally block can restore it after the import
		// runs at NORM_PRIORITY - 2.
		int curPriority = Thread.currentThread().getPriority();
		boolean errorsOcurred = false;

		try {
			// run the import at a lowered thread priority
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 2);

			// Read in its own read-only transaction; a missing system ends the import through the
			// catch below.
			VirtualManagementSystem vms = getVirtualManagementSystem(getStatus().getVirtualManagementSystemId(), true,
					true);

			if (vms == null) {
				throw new DataAccessResourceFailureException("No VMS found for id "
						+ getStatus().getVirtualManagementSystemId());
			}

			Portal portal = (Portal) getPortalDao().getPortal();
			// Both settings are read once per import, so changing the portal during an import does
			// not affect it.
			updateNodeIp = portal.isClientAddressUpdateOn();
			boolean allowVmCheckByName = portal.isUsingVmwareViewNonPersistentDesktops();

			if (isDebugEnabled()) {
				debug("Starting import for VMS id: " + getStatus().getVirtualManagementSystemId()
						+ ".  IP addresses will be updated: " + updateNodeIp);
			}

			// The start time is set before any object is stamped; it is later passed to the
			// removal queries and stored as the system's last import time.
			getStatus().setStartTime(new Date());
			getStatus().setState(VirtualManagementSystemImportState.INITIALIZING);
			// Must precede the reads, since getVmsDataDao, isSystemGroup, getVmType and the
			// translators all take the system type from status.
			getStatus().setVirtualManagementSystem(vms);
			
			writeAuditMessage(3,
					Strings.getString(IMPORT_STARTED_AUDIT_KEY, new Object[] { vms.getName() }), true);

			// Taken before any node changes, so the policy push compares against the state before
			// the import.
			final Collection<Integer> dirtyTrustedNetworkIds = isPushPolicyAfterImport() ? 
					getDirtyTrustedNetworkIds() : null;

					if( dirtyTrustedNetworkIds != null && isDebugEnabled()) {
						debug( dirtyTrustedNetworkIds.size()+" dirty TNS found pre-import" );
					} 
					
			Collection<Pattern> vmExcludePatterns;
			
			// The setting is a comma-separated list of globs. Blank entries are trimmed to null
			// and dropped, and globs that fail to convert are logged and dropped; for example "
			// web*, ,db? " gives two patterns.
			if( vms.getVirtualMachineIgnorePatterns() != null ) {
				vmExcludePatterns = Arrays.asList(vms.getVirtualMachineIgnorePatterns().split(",")).stream().map((sp)->{
					Pattern globPattern = null;

					try {
						String stringPattern = StringUtils.trimToNull(sp);
						
						if( isTraceEnabled() ) {
							trace("Found exclude pattern: "+stringPattern);
						}
						
						if( stringPattern != null ) {
							globPattern = getGlobUtil().getGlobPattern(stringPattern, true);
						}
					} catch (ExecutionException e1) {
						warn("Failed to map glob {} to pattern", new Object[]{sp}, e1);
					}

					return globPattern;
				}).filter(p->p!=null).collect(Collectors.toList());
			} else {
				vmExcludePatterns = Collections.EMPTY_LIST;
			}
				
			if( isTraceEnabled() ) {
				trace("Initialized exclude patterns: "+vmExcludePatterns);
			}
			
			// Shared by every VM lookup in this import so that no existing node is claimed by two
			// VMs.
			Set<String> fqhnSet = new HashSet<String>();
			Set<String> nameSet = new HashSet<String>();
			
			if (getVmGroupType() != null) {
				if (isDebugEnabled()) {
					debug("Getting VMs by group-type: " + getVmGroupType());
				}
				Object[] vmGroupStatus = readVmGroups();

				// Any error reported while reading groups marks the import as having errors, which
				// skips associations, removals and the policy push.
				if ((Integer) vmGroupStatus[0] > 0) {
					errorsOcurred = true;
				}
				saveGroups((Collection<AbstractGroupingVirtualObject>) vmGroupStatus[1], vms, 
						allowVmCheckByName, fqhnSet, nameSet, vmExcludePatterns);

				if( !errorsOcurred && getStatus().getFailedGroupNames().size() == 0 && getStatus().getFailedNodeNames().size() == 0) {
					updateAssociations();
				} else {
					writeAuditMessage(1, "Not updating node/group associations are there were failures processing the node/groups", true);
				}
			} else {
				if (isDebugEnabled()) {
					debug("Getting VMs without group information");
				}
				// The flat path has no association step and no read error count.
				saveVms(readVms(), vms, allowVmCheckByName, fqhnSet, nameSet, vmExcludePatterns);
			}

			// Removal and policy push only follow a run without read errors or failed names;
			// removeDeletedItems may still skip removal because of importFailure or zero processed
			// nodes.
			if( !errorsOcurred && getStatus().getFailedGroupNames().size() == 0 && getStatus().getFailedNodeNames().size() == 0) {
				removeDeletedItems(portal);

				if( isPushPolicyAfterImport() && status != null && status.getVirtualManagementSystem() != null ) {
					getStatus().setPolicyUpdateStatus(pushChangedPolicies(dirtyTrustedNetworkIds));
				}
			} else {
				writeAuditMessage(1, "Not removing old nodes/groups are there were failures processing the node/groups", true);
				
				if( isPushPolicyAfterImport() ){
					writeAuditMessage(1, "Not pushing policy as there were failures processing the nodes/groups", true);
				}
			}
		} catch (Throwable e) {
			error("Error during import", e);
			// Any Throwable, Errors included, is recorded; non-Exceptions are wrapped so the
			// status always holds an Exception.
			getStatus().setError(e instanceof Exception ? (Exception) e : new RuntimeException(e));
		} finally {
			Thread.currentThread().setPriority(curPriority);

			if (isTraceEnabled()) {
				trace("Import done");
			}

			getStatus().setEndTime(new Date());
			// The final state depends only on whether an error was recorded; per-object failures
			// alone still give COMPLETE.
			getStatus().setState(
					getStatus().getError() != null ? VirtualManagementSystemImportState.ERROR
							: VirtualManagementSystemImportState.COMPLETE);

			// A failed audit is only warned about, so the completion flag below is still set.
			try {
				auditImportStatus();
			} catch (Exception e) {
				warn("Error recording import status", e);
			}

			// Set last, after the end time, state and audit have been recorded.
			getStatus().setComplete(true);
		}
	}

	/**
	 * When the value is defined and the portal enables machine privacy, it is run through the
	 * transformer wrapped in a ByteArraySerializableStringAdapter. Without a transformer this
	 * throws IllegalStateException. Any undefined input or result comes back as null. The portal
	 * is read on every call.
	 */
	private String privatizeStringIfNecessary(String value) {
		String privateValue = value;

		if( StringUtil.defined(value) && getPortalDao().getPortal().isMachinePrivacyEnabled()) {

			if( getPrivacyNameTransformer() == null ) {
				error( "User name privatization enabled but no transformer defined.  Failing" );
				throw new IllegalStateException( "User name privatization enabled but no transformer defined.");
			}

			privateValue = (String) getPrivacyNameTransformer().transform(
					new ByteArraySerializableStringAdapter(value));
		}

		if( !StringUtil.defined( privateValue) ) {
			// treat undefined values as null
			privateValue = null;
		}

		return privateValue;
	}

	private void removeDeletedItems(Portal portal) throws DataAccessException {
		// Any recorded per-object failure skips removal entirely, so nothing is collected as
		// removed after a partial import.
		if( importFailure ) {
			warn("Not deleting possibly missing items due to import failure");
			return;
		}
		
		// Zero processed nodes also skips removal, including when every VM was excluded or failed.
		if (getStatus().getNodesProcessedFromVirtualManagementSystem() == 0) {
			warn("No machines read.  Might indicate an error.  Not deleting existing machines");
		} else {

			if( isDebugEnabled() ) {
				debug("Removing deleted nodes/node groups");
			}
			getStatus().setState(VirtualManagementSystemImportState.REMOVING_DELETED_ITEMS);

			TransactionTemplate tt = createTransactionTemplate(false);

			// One transaction covers all four queries, so a failure in any of them rolls back the
			// others and reaches run()'s catch.
			tt.execute(new TransactionCallback() {

				@Override
				public Object doInTransaction(TransactionStatus txStatus) {
					//
					// Only delete missing machines if the VMS is configured
					// to do so
					//
					if (getStatus().getVirtualManagementSystem().isDeleteMissing() ) {
						// Only missing nodes depend on the system's delete-missing setting;
						// groups, datastores and hosts below are always queried.
						Collection<Node> nodesRemoved = getNodeDao().getRemovedNodes(getStatus().getVirtualManagementSystem(), 
								getStatus().getStartTime());

						for( Node node : nodesRemoved ) {
							getStatus().getDeletedNodeNames().add(node.getName());
						}

						if( isDebugEnabled() ) {
							debug(nodesRemoved.size()+ " machines removed");
						}
					} else {
						warn("Not deleting missing VMs as hub is in non-persistent mode");
					}

					// Groups, datastores and hosts are queried against the same start time; the
					// returned names are added to the status lists.
					Collection<NodeGroup> groupsRemoved = getNodeGroupDao().getRemovedNodeGroups(getStatus().getVirtualManagementSystem(), 
							getStatus().getStartTime());

					for( NodeGroup group : groupsRemoved ) {
						getStatus().getDeletedGroupNames().add(group.getName());
					}

					if( isDebugEnabled() ) {
						debug(groupsRemoved.size()+ " groups removed");
					}

					// datastores
					Collection<Datastore> removedDatastores = getDatastoreDao().getRemovedDatastores(getStatus().getVirtualManagementSystem(), 
							getStatus().getStartTime());

					for( Datastore ds : removedDatastores ) {
						getStatus().getDeletedDatastoreNames().add(ds.getName());
					}

					if( isDebugEnabled() ) {
						debug(removedDatastores.size()+ " datastores removed");
					}

					// vm Hosts
					Collection<VmHost> removedVmHosts = getVmHostDao().getRemovedVmHosts(getStatus().getVirtualManagementSystem(), 
							getStatus().getStartTime());

					for( VmHost vmHost : removedVmHosts ) {
						getStatus().getDeletedHostNames().add(vmHost.getName());
					}

					if( isDebugEnabled() ) {
						debug(removedVmHosts.size()+ " vm hosts removed");
					}
					
					return null;
				}
			});
		}
	}

	public DataObjectFactory getDataObjectFactory() {
		return dataObjectFactory;
	}

	public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
		this.dataObjectFactory = dataObjectFactory;
	}


	public Collection<VirtualMachineIdentifierHardwareProfileTranslator> getVmHwProfileTranslators() {
		return vmHwProfileTranslators;
	}

	public void setVmHwProfileTranslators(
			Collection<VirtualMachineIdentifierHardwareProfileTranslator> vmHwProfileTranslators) {
		this.vmHwProfileTranslators = vmHwProfileTranslators;
	}

	/**
	 * One record per imported object: the object read from the system, the stored data object, a
	 * display name and an outcome, which stays null until set. Non-static, so instances belong to
	 * one runnable.
	 */
	abstract private class AbstractImportStatus<VMTYPE, DAOTYPE extends DataObject> {

		private ImportResult importResult;
		private VMTYPE vmObject;
		private DAOTYPE daoObject;
		private String name;
		
		public VMTYPE getVmObject() {
			return vmObject;
		}

		public void setVmObject(VMTYPE vmObject) {
			this.vmObject = vmObject;
		}

		public DAOTYPE getDaoObject() {
			return daoObject;
		}

		public void setDaoObject(DAOTYPE daoObject) {
			this.daoObject = daoObject;
		}

		public ImportResult getImportResult() {
			return importResult;
		}

		public void setImportResult(ImportResult importResult) {
			this.importResult = importResult;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Only simple class names of the two objects are printed, keeping log lines short.
		 */
		public String toString() {
			return "Import status, name = " + getName() + ", vm object: "
					+ (getVmObject() != null ? getVmObject().getClass().getSimpleName() : null)
					+ ", DAO object: " + (getDaoObject() != null ? getDaoObject().getClass().getSimpleName() : null)
					+ ", status: " + getImportResult();
		}
	}

	private class NodeImportStatus extends AbstractImportStatus<VirtualMachine, Node> {
	}

	/**
	 * Member ids collected during saving and host preparation; updateVmGroupAssociations writes
	 * them to the stored group.
	 */
	private class NodeGroupImportStatus extends AbstractImportStatus<AbstractGroupingVirtualObject<VirtualMachine, ? extends AbstractGroupingVirtualObject>, NodeGroup> {
		private Set<Integer> memberIds = new HashSet<>();

		public Set<Integer> getMemberIds() {
			return memberIds;
		}

		public void setMemberIds(Set<Integer> memberIds) {
			this.memberIds = memberIds;
		}

		public String toString() {
			return super.toString() + ", member ids = " + getMemberIds();
		}
	}
	
	private class DatastoreImportStatus extends AbstractImportStatus<VirtualDisk, Datastore>  {

	}

	private class VmHostImportStatus extends AbstractImportStatus<Host, VmHost> {
	}

	/**
	 * IGNORED marks excluded VMs and system groups; DELETED marks nodes removed because their VM
	 * was excluded.
	 */
	private enum ImportResult {
		ADDED, UPDATED, FAILED, NOCHANGE, IGNORED, DELETED
	}

	/**
	 * @return the vmHostDao
	 */
	public VmHostDao getVmHostDao() {
		return vmHostDao;
	}

	/**
	 * @param vmHostDao the vmHostDao to set
	 */
	public void setVmHostDao(VmHostDao vmHostDao) {
		this.vmHostDao = vmHostDao;
	}
}
