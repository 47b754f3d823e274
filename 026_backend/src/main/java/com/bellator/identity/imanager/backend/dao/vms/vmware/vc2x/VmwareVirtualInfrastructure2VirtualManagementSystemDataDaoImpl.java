/*
 * Reads inventory and performance data from a VMware vSphere endpoint through the vim25 JAX-WS
 * port and reports each object it builds to a VirtualManagementSystemDataListener.
 * createConnection logs in and stores the port, service content, property collector and root
 * folder on a connection object. Each public read borrows that connection through getConnection
 * and hands it back through releaseConnection in a finally block. Inventory reads run
 * PropertyFilterSpecs over a shared full traversal from the root folder, with per-call host and
 * datastore caches. getMetrics maps objects to references by UUID, batches perf queries, and adds
 * attribute metrics derived from VM configuration and from task and event history.
 */
package com.bellator.identity.imanager.backend.dao.vms.vmware.vc2x;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.bellator.common.util.ArrayUtil;
import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.VirtualDisk;
import com.bellator.identity.common.data.VirtualMachineGroupType;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.imanager.backend.dao.vms.AbstractVirtualObject;
import com.bellator.identity.imanager.backend.dao.vms.Cluster;
import com.bellator.identity.imanager.backend.dao.vms.Datacenter;
import com.bellator.identity.imanager.backend.dao.vms.Folder;
import com.bellator.identity.imanager.backend.dao.vms.Host;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMachine;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMachineMetricQueryInterval;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMachinePowerState;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMachinePowerStateChange;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMachinePowerStateChangeComparator;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataListener;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMetric;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMetricSampleInterval;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMetricType;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByEntity;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.EventFilterSpecRecursionOption;
import com.vmware.vim25.HostCpuPackage;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostVvolVolume;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfFormat;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSampleInfo;
import com.vmware.vim25.PerfSummaryType;
import com.vmware.vim25.PerformanceManagerUnit;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskFilterSpecByEntity;
import com.vmware.vim25.TaskFilterSpecByTime;
import com.vmware.vim25.TaskFilterSpecRecursionOption;
import com.vmware.vim25.TaskFilterSpecTimeOption;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VASAStorageArray;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VmClonedEvent;
import com.vmware.vim25.VmCreatedEvent;
import com.vmware.vim25.VmDeployedEvent;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VvolDatastoreInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;

import org.apache.axis.AxisFault;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * <p>VmwareVirtualInfrastructure2VirtualManagementSystemDataDaoImpl reads virtual management system data from VMWare's Virtual Infrastructure 2.x suite.</p>
 *
 */
@SuppressWarnings({"PMD.GodClass", "PMD.TooManyMethods"})
@Deprecated
public class VmwareVirtualInfrastructure2VirtualManagementSystemDataDaoImpl extends AbstractVmwareVirtualInfrastructure2xVirtualManagementSystemDataDaoImpl<VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection> {

	// Requested for folders and resource pools so getVirtualMachineGroups can link each group to
	// its parent in a second pass; createVirtualMachineGroup passes over this property on purpose,
	// because the parent group may not have been built yet.
	private static final String PARENT_PROPERTY_NAME = "parent";
	// These two summary paths are fetched only for the MEMORY_SWAP_SIZE_KB attribute metric, which
	// is computed as (memorySizeMB - memoryReservation) * 1024.
	private static final String VM_SUMMARY_MEM_SIZE = "summary.config.memorySizeMB";
	private static final String VM_SUMMARY_MEM_RESERVED_SIZE = "summary.config.memoryReservation";
	private static final String VM_CPU_RESERVATION_PROPERTY_NAME = "resourceConfig.cpuAllocation.reservation";
	private static final String VM_DEVICES_PROPERTY_NAME = "config.hardware.device";
	private static final String VM_MEMORY_MB_PROPERTY_NAME = "config.hardware.memoryMB";
	private static final String VM_TEMPLATE_PROPERTY_NAME = "config.template";
	// Page size for readNextTasks and readNextEvents; a page shorter than this (or, for events,
	// not exactly this size) ends the paging loop.
	private static final int COLLECTOR_PAGE_SIZE = 100;
	private static final String VM_POWERSTATE_PROPERTY_NAME = "runtime.powerState";
	private static final String NAME_PROPERTY_NAME = "name";
	private static final String OVERALL_STATUS_PROPERTY_NAME = "overallStatus";
	private static final String VM_HOST_PROPERTY_NAME = "runtime.host";
	private static final String VM_BOOTTIME_PROPERTY_NAME = "runtime.bootTime";
	private static final String VM_IP_ADDRESS_PROPERTY_NAME = "guest.ipAddress";
	private static final String VM_HOSTNAME_PROPERTY_NAME = "guest.hostName";
	private static final String VM_UUID_PROPERTY_NAME = "summary.config.uuid";
	private static final String VM_CPU_NUM_PROPERTY_NAME = "config.hardware.numCPU";
	private static final String VM_CPU_CORE_PROPERTY_NAME = "config.hardware.numCoresPerSocket";
	private static final String VM_CPU_MAX_USAGE_PROPERTY_NAME = "runtime.maxCpuUsage";
	private static final String VM_MEM_MAX_USAGE_PROPERTY_NAME = "runtime.maxMemoryUsage";
	// Property paths fetched for every VM. createVirtualMachine looks each one up by name, so the
	// order here does not matter; a path added here but not handled there is fetched and ignored.
	private static final List<String> STD_VMS_PROPS = Lists.newArrayList(new String[] {NAME_PROPERTY_NAME, VM_HOSTNAME_PROPERTY_NAME, VM_IP_ADDRESS_PROPERTY_NAME, VM_UUID_PROPERTY_NAME, VM_TEMPLATE_PROPERTY_NAME, VM_DEVICES_PROPERTY_NAME, VM_HOST_PROPERTY_NAME, VM_BOOTTIME_PROPERTY_NAME, VM_POWERSTATE_PROPERTY_NAME, OVERALL_STATUS_PROPERTY_NAME, VM_MEMORY_MB_PROPERTY_NAME, VM_CPU_NUM_PROPERTY_NAME, VM_CPU_RESERVATION_PROPERTY_NAME, VM_CPU_MAX_USAGE_PROPERTY_NAME, VM_MEM_MAX_USAGE_PROPERTY_NAME, VM_CPU_CORE_PROPERTY_NAME});
	private static final String DS_NAME_PROPERTY_NAME = "summary.name";
	private static final String DS_ACCESSIBLE_PROPERTY_NAME = "summary.accessible";
	private static final String DS_CAPACITY_PROPERTY_NAME = "summary.capacity";
	private static final String DS_FREESPACE_PROPERTY_NAME = "summary.freeSpace";
	private static final String DS_MULTIHOSTACCESS_PROPERTY_NAME = "summary.multipleHostAccess";
	private static final String DS_TYPE_PROPERTY_NAME = "summary.type";
	private static final String DS_URL_PROPERTY_NAME = "summary.url";
	private static final String DS_INFO_PROPERTY_NAME = "info";
	// The info path returns a polymorphic DatastoreInfo; createDatastore turns its VMFS, NAS and
	// vVol subtypes into disk names.
	private static final List<String> STD_DATASTORE_PROPS = Lists.newArrayList(new String[] {DS_NAME_PROPERTY_NAME, DS_ACCESSIBLE_PROPERTY_NAME, DS_CAPACITY_PROPERTY_NAME, DS_FREESPACE_PROPERTY_NAME, DS_MULTIHOSTACCESS_PROPERTY_NAME,
			DS_TYPE_PROPERTY_NAME, DS_URL_PROPERTY_NAME, DS_INFO_PROPERTY_NAME});
	private static final List<String> STD_CLUSTER_PROPS = Lists.newArrayList(new String[] {NAME_PROPERTY_NAME});
	private static final List<String> STD_DATACENTER_PROPS = Lists.newArrayList(new String[] {NAME_PROPERTY_NAME});
	private static final String HOST_HARDWARE_PROPERTY_NAME = "hardware";
	// The hardware path returns a HostHardwareInfo, from which createHost takes memory, CPU
	// counts, speed, model, vendor and UUID.
	private static final List<String> STD_HOST_PROPS = Lists.newArrayList(new String[] {NAME_PROPERTY_NAME, HOST_HARDWARE_PROPERTY_NAME});
	// Task descriptionIds that count as a power-on. rebootGuest and reset are also in the
	// power-off list, so one successful reboot or reset task yields both an OFF and an ON change
	// with the same completion time.
	private static final Collection<String> POWER_ON_TASK_DESCRIPTIONS = Lists.newArrayList(new String[] {"VirtualMachine.powerOn", "VirtualMachine.rebootGuest", "Drm.ExecuteVmPowerOnLRO", "VirtualMachine.reset"});
	private static final Collection<String> POWER_OFF_TASK_DESCRIPTIONS = Lists.newArrayList(new String[] {"VirtualMachine.powerOff", "VirtualMachine.rebootGuest", "VirtualMachine.reset", "VirtualMachine.shutdownGuest"});

	// When true, createVirtualMachine falls back to the VM's task history for a last boot time if
	// runtime.bootTime is absent.
	private boolean getVmLastBootTime;
	// Settings exposed through the accessors below; warnUnavailable quotes retrySleepMs in its
	// warning text.
	private int serviceTimeoutMs;
	private int maxRetryCount;
	private long retrySleepMs;
	// Handed to each new connection in createConnection before setupSsl is called on it.
	private SSLSocketFactory sslSocketFactory;

	/**
	 * <p>Returns the SSL socket factory.</p>
	 */
	public SSLSocketFactory getSslSocketFactory() {
		return this.sslSocketFactory;
	}

	/**
	 * <p>Sets the SSL socket factory.</p>
	 * @param sslSocketFactory
	 *            The {@link javax.net.ssl.SSLSocketFactory} handed to new connections.
	 */
	public void setSslSocketFactory(final SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	/**
	 * <p>Returns the maximum number of retries for fetch attempts resulting in error code 503 returned.</p>
	 * @return an int
	 */
	public int getMaxRetryCount() {
		return this.maxRetryCount;
	}

	/**
	 * Sets the maximum number of retries for fetch attempts resulting in error code 503 returned.
	 * @param maxRetryCount
	 *            An int indicating the number of times to retry a VMWare fetch command resulting in error 503 unavailable returned.
	 */
	public void setMaxRetryCount(final int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}

	/**
	 * Returns the number of milliseconds to sleep during a retry after error 503 returned by VMWare from a fetch command.
	 * @return a long
	 */
	public long getRetrySleepMs() {
		return this.retrySleepMs;
	}

	/**
	 * <p>Sets the number of milliseconds to sleep during a retry after error 503 returned by VMWare from a fetch command.</p>
	 * @param retrySleepMs
	 *            A long indicating the number of milliseconds to pause upon retry during a vmware fetch command returning a 503 error code.
	 */
	public void setRetrySleepMs(final long retrySleepMs) {
		this.retrySleepMs = retrySleepMs;
	}

	/**
	 * <p>Returns the soap service timeout in ms.</p>
	 * @return an int
	 */
	public int getServiceTimeoutMs() {
		return this.serviceTimeoutMs;
	}

	/**
	 * <p>Sets the soap service timeout in ms.</p>
	 * @param serviceTimeoutMs
	 *            the soap service timeout in ms
	 */
	public void setServiceTimeoutMs(final int serviceTimeoutMs) {
		this.serviceTimeoutMs = serviceTimeoutMs;
	}

	/**
	 * <p>Returns whether or not missing VM last boot times are resolved from the VM's task history (true) or not (false).</p>
	 * @return a boolean
	 */
	public boolean isGetVmLastBootTime() {
		return this.getVmLastBootTime;
	}

	/**
	 * <p>Sets whether or not missing VM last boot times are resolved from the VM's task history (true) or not (false).</p>
	 * @param getVmLastBootTime
	 *            A boolean indicating whether or not any missing virtual machine last boot times should be retrieved.
	 */
	public void setGetVmLastBootTime(final boolean getVmLastBootTime) {
		this.getVmLastBootTime = getVmLastBootTime;
	}

	// Checks the password, then builds a JAX-WS port aimed at getUrl(vms), retrieves the
	// ServiceContent and logs in through its session manager with the administrator name and
	// password and a null locale. The property collector and root folder are then cached on the
	// connection for the search methods. Login and runtime faults become
	// DataAccessResourceFailureException; the IllegalStateException for a missing password is not
	// caught and reaches the caller as is.
	@Override
	protected VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection createConnection(final VirtualManagementSystem vms) throws DataAccessException {
		VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection dataConnection = null;
		try {
			// StringUtils.isEmpty treats null and a zero-length password alike, so both fail here
			// before any network call is made.
			if (StringUtils.isEmpty(vms.getAdministratorPassword())) {
				throw new IllegalStateException("No administrator password defined");
			}

			VimService vimService = new VimService();
			VimPortType service = vimService.getVimPort();

			Map ctxt = ((BindingProvider) service).getRequestContext();

			ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, getUrl(vms));
			// Keeping the HTTP session means the cookie issued at login is sent with every later
			// call on this port, so those calls run inside the logged-in session; the connect
			// timeout is given in milliseconds.
			ctxt.put("javax.xml.ws.session.maintain", true);
			ctxt.put("com.sun.xml.ws.connect.timeout", 5000);

			dataConnection = new VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection();
			dataConnection.setSslSocketFactory(getSslSocketFactory());
			// The factory is assigned first and setupSsl runs before the port sends any request.
			dataConnection.setupSsl();

			dataConnection.setService(service);

			// ServiceInstance is the fixed entry point of the vSphere API; the ServiceContent it
			// returns supplies the session manager, property collector, root folder, search index
			// and the perf, task and event managers used throughout this class.
			ManagedObjectReference svcRef = new ManagedObjectReference();
			svcRef.setType("ServiceInstance");
			svcRef.setValue("ServiceInstance");
			dataConnection.setServiceRef(svcRef);
			dataConnection.setServiceContent(service.retrieveServiceContent(svcRef));
			dataConnection.getService().login(dataConnection.getServiceContent().getSessionManager(), vms.getAdministratorName(), vms.getAdministratorPassword(), null);

			dataConnection.setPropertyCollector(dataConnection.getServiceContent().getPropertyCollector());
			dataConnection.setRootFolder(dataConnection.getServiceContent().getRootFolder());

			return dataConnection;
		}
		catch (final InvalidLocaleFaultMsg | InvalidLoginFaultMsg | RuntimeFaultFaultMsg e) {
			throw new DataAccessResourceFailureException("Failed to setup connection", e);
		}
	}

	// Builds one traversal step that follows path on objects of type; skip decides whether objects
	// reached by the step are excluded from the results. A null name means no SelectionSpec can
	// refer back to this step, and a null selSpec adds no nested steps.
	private TraversalSpec createTraversalSpec(final String name, final String type, final String path, final boolean skip, final List<SelectionSpec> selSpec) {
		TraversalSpec ts = new TraversalSpec() {
		};
		ts.setName(name);
		ts.setType(type);
		ts.setPath(path);
		ts.setSkip(skip);
		if (selSpec != null) {
			ts.getSelectSet().addAll(selSpec);
		}
		return ts;
	}

	// From a ResourcePool the collector follows vm and resourcePool one hop each; the steps are
	// unnamed and carry no select set, so nothing beyond the directly reached objects is visited.
	private List<SelectionSpec> createSubGroupPropertyFilterSpecForResourceType() {
		TraversalSpec rpVmTraversalSpec = createTraversalSpec(null, "ResourcePool", "vm", false, null);
		TraversalSpec rpRpTraversalSpec = createTraversalSpec(null, "ResourcePool", "resourcePool", false, null);
		return Lists.newArrayList(new SelectionSpec[] {rpVmTraversalSpec, rpRpTraversalSpec});
	}

	// From a Folder the collector follows childEntity one hop, returning the folder's direct
	// children.
	private SelectionSpec createSubGroupPropertyFilterSpecForFolderType() {
		return createTraversalSpec(null, "Folder", "childEntity", false, null);
	}

	// Picks the traversal steps for getExtendedGroupInformation by group type; any type other than
	// FOLDER or RESOURCE throws IllegalArgumentException.
	private List<SelectionSpec> createSubGroupSelectionSpecForType(final VirtualMachineGroupType vmGroupType) {
		List<SelectionSpec> selSpecs = new ArrayList<SelectionSpec>();
		switch (vmGroupType) {
		case FOLDER: {
			selSpecs.add(createSubGroupPropertyFilterSpecForFolderType());
			break;
		}
		case RESOURCE: {
			selSpecs.addAll(createSubGroupPropertyFilterSpecForResourceType());
			break;
		}
		default: {
			throw new IllegalArgumentException("Unhandled VirtualMachineGroupType: " + vmGroupType);
		}
		}

		return selSpecs;
	}

	// Requests only the name of sub-groups reached from a group, with the managed type matching
	// the group type so folders are matched for FOLDER and pools for RESOURCE.
	private PropertySpec createSubGroupPropertySpecForType(final VirtualMachineGroupType vmGroupType) {
		PropertySpec ps = new PropertySpec();
		switch (vmGroupType) {
		case FOLDER: {
			ps.setType("Folder");
			ps.getPathSet().add(NAME_PROPERTY_NAME);
			break;
		}
		case RESOURCE: {
			ps.setType("ResourcePool");
			ps.getPathSet().add(NAME_PROPERTY_NAME);
			break;
		}
		default: {
			throw new IllegalArgumentException("Unhandled VirtualMachineGroupType: " + vmGroupType);
		}
		}
		return ps;
	}

	// Gives the managed type name that a parent reference must carry for getVirtualMachineGroups
	// to treat it as a parent group of the same kind.
	private String getSubGroupTypeName(final VirtualMachineGroupType vmGroupType) {
		String typeName = null;
		switch (vmGroupType) {
		case FOLDER: {
			typeName = "Folder";
			break;
		}
		case RESOURCE: {
			typeName = "ResourcePool";
			break;
		}
		default: {
			throw new IllegalArgumentException("Unhandled VirtualMachineGroupType: " + vmGroupType);
		}
		}

		return typeName;
	}

	// Runs one property search rooted at groupRef that returns both VM properties and sub-group
	// names one hop below it, then builds a VirtualMachine for each VM result and reports it with
	// the group as parent. Sub-group links are not made here; getVirtualMachineGroups makes them
	// from parent properties once every group exists.
	@SuppressWarnings("PMD.AvoidCatchingGenericException")
	private void getExtendedGroupInformation(final Folder group, final VirtualMachineGroupType vmGroupType, final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn,
			final ManagedObjectReference groupRef,
			final Map<String, Datastore> datastoreCache, final Map<String, Host> hostCache, final Date lastQueryTime, final Map<ManagedObjectReference, Folder> mofFolderMap,
			final VirtualManagementSystemDataListener listener)
					throws DataAccessException {
		Collection<VirtualMachine> members = null;
		Collection<Folder> subGroups = new ArrayList<Folder>();

		PropertySpec vmPropSpec = new PropertySpec();
		vmPropSpec.setType("VirtualMachine");
		vmPropSpec.getPathSet().addAll(STD_VMS_PROPS);

		PropertySpec sgPropSpec = createSubGroupPropertySpecForType(vmGroupType);

		ObjectSpec oSpec = new ObjectSpec();
		oSpec.setObj(groupRef);
		oSpec.getSelectSet().addAll(createSubGroupSelectionSpecForType(vmGroupType));

		PropertyFilterSpec pfSpec = new PropertyFilterSpec();
		pfSpec.getPropSet().addAll(Lists.newArrayList(new PropertySpec[] {vmPropSpec, sgPropSpec}));
		pfSpec.getObjectSet().add(oSpec);

		// Search faults surface as DataAccessResourceFailureException, which
		// createVirtualMachineGroup catches and reports.
		List<ObjectContent> searchResults = performPropertySearch(conn, Lists.newArrayList(new PropertyFilterSpec[] {pfSpec}), listener, 0);
		if (searchResults != null) {
			members = new ArrayList<VirtualMachine>(searchResults.size());
			VirtualMachine vm = null;
			Folder vmGroup = null;
			for (ObjectContent oc : searchResults) {
				// Only VirtualMachine contents become members; the Folder or ResourcePool contents
				// returned for the sub-group property spec are passed over.
				if (oc.getObj().getType().equals("VirtualMachine")) {
					vm = null;
					try {
						// createVirtualMachine returns null for gray-status VMs, templates and VMs
						// with an unparsable UUID; those are dropped here without an event.
						vm = createVirtualMachine(conn, oc, datastoreCache, hostCache, lastQueryTime, listener);
					}
					catch (final IllegalAccessException | NoSuchMethodException | RemoteException | InvocationTargetException e) {
						listener.error(generateErrorEvent(group, "Failed to resolve VM for group " + group.getName(), e));
						error("Failed to resolve VM for group " + group.getName(), e);
					}
					if (vm != null) {
						listener.objectRead(generateObjectReadEvent(group, vm));
						members.add(vm);
					}
				}
			}
		}

		// Members stays null when the search returned null, and is an empty list when the group
		// holds no usable VM.
		group.setMembers(members);
		if (subGroups.size() > 0) {
			group.setSubGroups(subGroups);
		}
	}

	// Builds a Folder from a group's name and registers it in mofFolderMap under its managed
	// object reference, then loads its VMs. Returns null, without a map entry, when the content
	// carries no property set. A failure loading members is logged and reported, but the group is
	// still returned and kept in the map.
	@SuppressWarnings("PMD.AvoidCatchingGenericException")
	private Folder createVirtualMachineGroup(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ObjectContent oc, final VirtualMachineGroupType vmGroupType,
			final Map<String, Datastore> datastoreCache, final Map<String, Host> hostCache, final Date lastQueryTime, final Map<ManagedObjectReference, Folder> mofFolderMap,
			final VirtualManagementSystemDataListener listener) throws DataAccessException {

		Folder vmGroup = null;
		List<DynamicProperty> props = oc.getPropSet();
		if (props != null) {
			vmGroup = new Folder();
			for (DynamicProperty prop : props) {
				if (prop.getName().equals(NAME_PROPERTY_NAME)) {
					vmGroup.setName(prop.getVal().toString());
				}
				else if (prop.getName().equals(PARENT_PROPERTY_NAME)) {
					// parents are linked once all groups have been created
				}
				else {
					warn("Unhandled VMGroup property: " + prop.getName());
				}
			}

			// Registered before loading members so the group is in the map even if loading fails,
			// which lets the parent-linking pass still find it.
			mofFolderMap.put(oc.getObj(), vmGroup);

			try {
				getExtendedGroupInformation(vmGroup, vmGroupType, conn, oc.getObj(), datastoreCache, hostCache, lastQueryTime, mofFolderMap, listener);
			}
			catch (final DataAccessException e) {
				error("Failed to get extended group information for group: " + vmGroup.getName(), e);
				listener.error(generateErrorEvent(null, "Failed to get extended group information for group: " + vmGroup.getName(), e));
			}
		}

		return vmGroup;
	}

	// Maps datastore summary properties onto a new Datastore. The result is never null: when the
	// property set is missing, a Datastore with no fields set is returned after a warning.
	// Property names not matched here are ignored.
	@SuppressWarnings("PMD.CyclomaticComplexity")
	private Datastore createDatastore(final ObjectContent oc) {
		Datastore ds = new Datastore();
		List<DynamicProperty> props = oc.getPropSet();
		if (props != null) {
			for (DynamicProperty prop : props) {
				if (prop.getName().equals(DS_NAME_PROPERTY_NAME)) {
					ds.setName(prop.getVal().toString());
				}
				else if (prop.getName().equals(DS_ACCESSIBLE_PROPERTY_NAME)) {
					ds.setAvailable((Boolean) prop.getVal());
				}
				else if (prop.getName().equals(DS_CAPACITY_PROPERTY_NAME)) {
					ds.setCapacity((Long) prop.getVal());
				}
				else if (prop.getName().equals(DS_FREESPACE_PROPERTY_NAME)) {
					ds.setFreeSpace((Long) prop.getVal());
				}
				else if (prop.getName().equals(DS_MULTIHOSTACCESS_PROPERTY_NAME)) {
					ds.setAccessedByMultipleHosts((Boolean) prop.getVal());
				}
				else if (prop.getName().equals(DS_TYPE_PROPERTY_NAME)) {
					ds.setType(prop.getVal().toString());
				}
				else if (prop.getName().equals(DS_URL_PROPERTY_NAME)) {
					// URI.create throws IllegalArgumentException on bad syntax; catching it leaves
					// the URI unset while the other fields are still filled.
					try {
						ds.setUri(URI.create(prop.getVal().toString()));
					}
					catch (final IllegalArgumentException e) {
						warn("Error processing Datastore URI: " + prop.getVal().toString(), e);
					}
				}
				else if (prop.getName().equals(DS_INFO_PROPERTY_NAME)) {
					// Disk names depend on the info subtype. VMFS gives one entry per extent disk;
					// NAS gives one entry such as "nas1,nas2:/export/ds" from hosts [nas1, nas2]
					// and path /export/ds; vVol gives "name,modelId,vendorId" per storage array.
					// Any other subtype leaves disk names unset.
					DatastoreInfo dsInfo = (DatastoreInfo) prop.getVal();
					if (dsInfo instanceof VmfsDatastoreInfo) {
						List<HostScsiDiskPartition> extents = ((VmfsDatastoreInfo) dsInfo).getVmfs().getExtent();
						Collection<String> extentNames = new ArrayList<String>(extents.size());
						for (HostScsiDiskPartition extent : extents) {
							extentNames.add(extent.getDiskName());
						}

						ds.setDiskNames(extentNames);
					}
					else if (dsInfo instanceof NasDatastoreInfo) {
						HostNasVolume hnv = ((NasDatastoreInfo) dsInfo).getNas();
						ds.setDiskNames(Lists.newArrayList(new String[] {Joiner.on(",").join(hnv.getRemoteHostNames()) + ":" + hnv.getRemotePath()}));
					}
					else if (dsInfo instanceof VvolDatastoreInfo) {
						HostVvolVolume vvdi = ((VvolDatastoreInfo) dsInfo).getVvolDS();
						List<VASAStorageArray> arrays = vvdi.getStorageArray();
						Collection<String> stArrays = new ArrayList<String>(arrays.size());
						for (VASAStorageArray array : arrays) {
							stArrays.add(array.getName() + "," + array.getModelId() + "," + array.getVendorId());
						}

						ds.setDiskNames(stArrays);
					}
				}
			}
		}
		else {
			warn("Failed to read properties for a datastore");
		}
		return ds;
	}

	// Fetches name and hardware for one host with a single property read. Returns null when the
	// read yields no content or the content has no property set, and the caller then leaves the VM
	// without a host.
	@SuppressWarnings("PMD.CyclomaticComplexity")
	private Host createHost(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ManagedObjectReference hostRef, final VirtualManagementSystemDataListener listener)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {

		List<ObjectContent> objCont = getObjectProperties(conn, hostRef, STD_HOST_PROPS, listener, 0);
		Host host = null;
		if (objCont != null && objCont.size() > 0) {
			List<DynamicProperty> props = objCont.get(0).getPropSet();
			if (props != null) {
				host = new Host();
				for (DynamicProperty prop : props) {
					if (prop.getName().equals(NAME_PROPERTY_NAME)) {
						host.setName(prop.getVal().toString());
					}
					else if (prop.getName().equals(HOST_HARDWARE_PROPERTY_NAME)) {
						HostHardwareInfo hostHwInfo = (HostHardwareInfo) prop.getVal();
						if (hostHwInfo != null) {
							// getMemorySize is in bytes, so dividing by 1024 gives KB: 17179869184
							// bytes becomes 16777216 KB.
							host.setMemorySizeKb(hostHwInfo.getMemorySize() / 1024);
							host.setNumberCpuSockets(hostHwInfo.getCpuInfo().getNumCpuPackages());
							host.setNumberCpuCores(hostHwInfo.getCpuInfo().getNumCpuCores());
							// Hz over one million gives MHz by integer division: 2600000000 Hz
							// becomes 2600.
							host.setCpuSpeedMhz(hostHwInfo.getCpuInfo().getHz() / (1000 * 1000));
							host.setModel(hostHwInfo.getSystemInfo().getModel());
							host.setVendor(hostHwInfo.getSystemInfo().getVendor());
							host.setId(hostHwInfo.getSystemInfo().getUuid());
							// The CPU model is taken from the description of the first CPU package
							// listed.
							host.setCpuModel(((HostCpuPackage) hostHwInfo.getCpuPkg().get(0)).getDescription());
						}
					}
				}
			}
			else {
				warn("Failed to read properties for a host");
			}
		}

		return host;
	}

	// Reads successful tasks on the VM completed since lastQueryTime, or its whole task history
	// when lastQueryTime is null, turns them into power-state changes and returns the time of the
	// last ON change in the sorted list, or null if there is none.
	private Date getLastVmBootTime(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ManagedObjectReference vmRef, final Date lastQueryTime)
			throws RemoteException, InvocationTargetException, IllegalAccessException, NoSuchMethodException, DatatypeConfigurationException, InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		Date lastBootTime = null;
		GregorianCalendar startTime = null;

		if (lastQueryTime != null) {
			startTime = (GregorianCalendar) GregorianCalendar.getInstance();
			startTime.setTime(lastQueryTime);
		}

		List<TaskInfo> vmTasksInPeriod = getTasksForManagedObject(conn, vmRef, startTime, null, true);
		List<VirtualMachinePowerStateChange> vmPowerStateChanges = getVmStartStopTimes(vmTasksInPeriod);
		if (vmPowerStateChanges != null && vmPowerStateChanges.size() > 0) {
			// Scanning from the end finds the last ON entry in comparator order; a reboot adds an
			// OFF and an ON at the same time, so the ON entry is still found.
			for (int i = vmPowerStateChanges.size() - 1; i >= 0; i--) {
				if (vmPowerStateChanges.get(i).getPowerState() == VirtualMachinePowerState.ON) {
					lastBootTime = vmPowerStateChanges.get(i).getChangeTime().getTime();
					break;
				}
			}
		}
		return lastBootTime;
	}

	// Builds a VirtualMachine from one VM's property set, resolving its host and datastores
	// through caches shared across the caller's whole read. Returns null to mean skip the VM: gray
	// status, template, or unparsable UUID. Reflection exceptions from property unwrapping
	// propagate to the caller.
	@SuppressWarnings("PMD.CyclomaticComplexity")
	private VirtualMachine createVirtualMachine(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ObjectContent oc, final Map<String, Datastore> datastoreCache,
			final Map<String, Host> hostCache, final Date lastQueryTime, final VirtualManagementSystemDataListener listener)
					throws RemoteException, InvocationTargetException, IllegalAccessException, NoSuchMethodException {
		VirtualMachine vm = new VirtualMachine();
		// isVmOn expects a list of contents, so the single content is wrapped; a missing
		// power-state property counts as off.
		vm.setPoweredOn(isVmOn(Lists.newArrayList(new ObjectContent[] {oc})));
		List<DynamicProperty> props = oc.getPropSet();

		Object propValue = null;

		// resolve the property values by name rather than assuming the propSet
		// entry indexes correspond with the order they were requested in
		propValue = getDynamicPropertyValue(props, NAME_PROPERTY_NAME);
		if (propValue != null) {
			vm.setName(propValue.toString());
		}

		propValue = getDynamicPropertyValue(props, OVERALL_STATUS_PROPERTY_NAME);
		// The enum value's string form is parsed back into ManagedEntityStatus; a gray VM is not
		// reported at all.
		if (propValue != null && ManagedEntityStatus.valueOf(propValue.toString()) == ManagedEntityStatus.GRAY) {
			return null;
		}

		propValue = getDynamicPropertyValue(props, VM_TEMPLATE_PROPERTY_NAME);
		// Templates are skipped so only real VMs reach the listener.
		if (propValue != null && (Boolean) propValue) {
			return null;
		}

		propValue = getDynamicPropertyValue(props, VM_UUID_PROPERTY_NAME);
		if (propValue != null) {
			try {
				// A UUID that convertVmUuid rejects drops the whole VM rather than reporting one
				// without an id.
				vm.setId(convertVmUuid(propValue.toString()));
			}
			catch (final IllegalArgumentException e) {
				error("Invalid VM UUID", e);
				return null;
			}
		}

		propValue = getDynamicPropertyValue(props, VM_HOSTNAME_PROPERTY_NAME);
		if (propValue != null) {
			String hostname = propValue.toString();
			// A fully qualified guest name with a trailing dot is trimmed, so "db1.corp." becomes
			// "db1.corp".
			if (hostname != null && hostname.endsWith(".")) {
				hostname = hostname.substring(0, hostname.length() - 1);
			}
			vm.setHostname(hostname);
		}

		propValue = getDynamicPropertyValue(props, VM_IP_ADDRESS_PROPERTY_NAME);
		if (propValue != null) {
			try {
				// A literal address is parsed without lookup, while a name here would go through
				// DNS; on failure the address stays unset and the VM is still returned.
				vm.setIpAddress(InetAddress.getByName(propValue.toString()));
			}
			catch (final UnknownHostException e) {
				error("Invalid IP address", e);
			}
		}

		propValue = getDynamicPropertyValue(props, VM_MEMORY_MB_PROPERTY_NAME);
		if (propValue != null) {
			vm.setMemoryMb(new Integer(propValue.toString()));
		}

		// When runtime.maxMemoryUsage is present it replaces the value set from
		// config.hardware.memoryMB just above, so memoryMb ends up holding that figure.
		propValue = getDynamicPropertyValue(props, VM_MEM_MAX_USAGE_PROPERTY_NAME);
		if (propValue != null) {
			vm.setMemoryMb(new Integer(propValue.toString()));
		}

		propValue = getDynamicPropertyValue(props, VM_CPU_NUM_PROPERTY_NAME);
		if (propValue != null) {
			vm.setNumCpu(new Integer(propValue.toString()));
		}

		propValue = getDynamicPropertyValue(props, VM_CPU_CORE_PROPERTY_NAME);
		if (propValue != null) {
			// numCPU counts virtual cores, so dividing by cores per socket turns numCpu into a
			// socket count: numCPU 8 with 4 cores per socket gives numCpu 2 and cpuCoreCount 4.
			vm.setCpuCoreCount(new Integer(propValue.toString()));
			if (vm.getNumCpu() != null) {
				vm.setNumCpu(vm.getNumCpu() / vm.getCpuCoreCount());
			}

			if (isTraceEnabled()) {
				trace("VM " + vm.getName() + ", # cpu " + vm.getNumCpu() + ", # cores per cpu " + vm.getCpuCoreCount());
			}
		}

		propValue = getDynamicPropertyValue(props, VM_CPU_MAX_USAGE_PROPERTY_NAME);
		if (propValue != null) {
			double cpuSpeedMhz = new Double(propValue.toString()).doubleValue();
			// the max CPU usage property is the summation for all CPUs; we must
			// divide by this value
			// to convert it to a per-CPU value
			if (vm.getNumCpu() != null && vm.getNumCpu() > 1) {
				cpuSpeedMhz /= vm.getNumCpu();
			}

			// numCpu already holds sockets at this point, so dividing by both sockets and cores
			// gives a per-core figure: maxCpuUsage 10400 with 2 sockets of 2 cores gives 10400 / 2
			// / 2 = 2600 MHz.
			if (vm.getCpuCoreCount() != null && vm.getCpuCoreCount() > 1) {
				cpuSpeedMhz /= vm.getCpuCoreCount();
			}

			vm.setCpuSpeedMhz((int) cpuSpeedMhz);
			if (isTraceEnabled()) {
				trace("VM " + vm.getName() + ", max cpu speed " + vm.getCpuSpeedMhz());
			}
		}

		for (DynamicProperty prop : props) {
			if (prop.getName().equals(VM_DEVICES_PROPERTY_NAME)) {
				@SuppressWarnings("unchecked")
				List<VirtualDevice> devices = (List<VirtualDevice>) getDynamicPropertyValue(oc, VM_DEVICES_PROPERTY_NAME);
				List<VirtualDisk> vdisks = new ArrayList<VirtualDisk>(devices.size());
				VirtualDisk vd = null;
				for (VirtualDevice device : devices) {
					// Only virtual disks are converted; a disk whose datastore lookup fails is
					// reported and skipped, and disks stay unset on the VM when none converts.
					if (device instanceof com.vmware.vim25.VirtualDisk) {
						try {
							vd = convertVmwareVirtualDisk(conn, (com.vmware.vim25.VirtualDisk) device, datastoreCache, listener);
							listener.objectRead(generateObjectReadEvent(vm, vd));
							vdisks.add(vd);
						}
						catch (RuntimeFaultFaultMsg | InvalidPropertyFaultMsg e) {
							listener.error(generateErrorEvent(vm, "Failed to resolve virtual disk for vm: " + vm.getName(), e));
							error("Failed to resolve virtual disk for vm: " + vm.getName(), e);
						}
					}
				}

				if (vdisks.size() > 0) {
					vm.setDisks(vdisks);
				}
			}
			else if (prop.getName().equals(VM_HOST_PROPERTY_NAME)) {
				ManagedObjectReference hostRef = (ManagedObjectReference) prop.getVal();
				// Hosts are cached by reference value for the whole read, so each host is fetched
				// and reported once, with a null parent; a failed fetch is not cached, so the next
				// VM on that host tries again.
				Host host = hostCache.get(hostRef.getValue());
				if (host == null) {
					try {
						host = createHost(conn, hostRef, listener);
						if (host != null) {
							listener.objectRead(generateObjectReadEvent(null, host));
							hostCache.put(hostRef.getValue(), host);
						}
					}
					catch (final InvalidPropertyFaultMsg | RuntimeFaultFaultMsg e) {
						listener.error(generateErrorEvent(vm, "Failed to resolve host for vm: " + vm.getName(), e));
						error("Failed to resolve host for vm: " + vm.getName(), e);
					}
				}
				vm.setCurrentHost(host);

				if (host != null) {
					// When runtime.maxCpuUsage gave no speed, the host's CPU speed is used
					// instead, truncated to an int.
					if (vm.getCpuSpeedMhz() == null) {
						vm.setCpuSpeedMhz(new Float(host.getCpuSpeedMhz()).intValue());
					}

					vm.setCpuModel(host.getCpuModel());
				}
			}
			else if (prop.getName().equals(VM_BOOTTIME_PROPERTY_NAME)) {
				XMLGregorianCalendar bootTimeCal = (XMLGregorianCalendar) prop.getVal();
				if (bootTimeCal != null) {
					vm.setLastBootTime(bootTimeCal.toGregorianCalendar().getTime());
				}
			}
		}

		// Task history is consulted only when the flag is set and runtime.bootTime gave nothing; a
		// failure here is reported and logged, but the VM is still returned without a boot time.
		if (isGetVmLastBootTime() && vm.getLastBootTime() == null) {
			try {
				vm.setLastBootTime(getLastVmBootTime(conn, oc.getObj(), lastQueryTime));
			}
			catch (final RemoteException | DatatypeConfigurationException | InvalidStateFaultMsg | RuntimeFaultFaultMsg e) {
				listener.error(generateErrorEvent(vm, "Failed to resolve last boot time for vm: " + vm.getName(), e));
				error("Failed to resolve last boot time for vm: " + vm.getName(), e);
			}
		}

		return vm;
	}

	// Converts one vSphere virtual disk into the domain VirtualDisk, resolving its datastore
	// through the shared cache so each datastore is fetched once per read.
	private VirtualDisk convertVmwareVirtualDisk(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final com.vmware.vim25.VirtualDisk vmDisk,
			final Map<String, Datastore> datastoreCache,
			final VirtualManagementSystemDataListener listener)
					throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		VirtualDisk vdisk = new VirtualDisk();
		vdisk.setIndex(vmDisk.getUnitNumber());
		// For example a disk of 20971520 KB becomes 21474836480 bytes.
		vdisk.setCapacity(vmDisk.getCapacityInKB() * 1024); // VMware reports
		// capacity in KB, we
		// convert to bytes
		vdisk.setFilenameOnDatastore(((VirtualDeviceFileBackingInfo) vmDisk.getBacking()).getFileName());

		// A datastore is looked up only when the backing is file-based and names a datastore;
		// otherwise the disk keeps no datastore.
		if (vmDisk.getBacking() instanceof VirtualDeviceFileBackingInfo && ((VirtualDeviceFileBackingInfo) vmDisk.getBacking()).getDatastore() != null) {
			// if the datastore already exists in the cache, use that
			// instance, otherwise create a new instance
			Datastore ds = datastoreCache.get(((VirtualDeviceFileBackingInfo) vmDisk.getBacking()).getDatastore().getValue());
			if (ds == null) {
				// The datastore is read with a single-object property fetch, and the first
				// returned content is turned into a Datastore, which is then cached under its
				// reference value.
				ds = createDatastore(getObjectProperties(conn, ((VirtualDeviceFileBackingInfo) vmDisk.getBacking()).getDatastore(), STD_DATASTORE_PROPS, listener, 0).get(0));
				if (ds != null) {
					datastoreCache.put(((VirtualDeviceFileBackingInfo) vmDisk.getBacking()).getDatastore().getValue(), ds);
				}
			}
			vdisk.setDatastore(ds);
		}

		return vdisk;
	}

	// Treats any remote exception whose localized message contains "503" anywhere as service
	// unavailable; a null message yields false.
	@SuppressWarnings("PMD.AvoidInstanceofChecks")
	private boolean isRemoteUnvailable(final RemoteException e) {
		// 503 unavailable is detected from the exception message
		return e.getLocalizedMessage() != null && e.getLocalizedMessage().indexOf("503") >= 0;
	}

	// Logs the retry warning and, when a listener is given, also sends it as a warning event built
	// by generateErrorEvent with srcObject as the source.
	private void warnUnavailable(final Exception e, final Object srcObject, final VirtualManagementSystemDataListener listener, final int retryCount) {
		String warningMsg = "Received 503 unavailable.  Retrying in " + getRetrySleepMs() + " ms.  Current retry count: " + retryCount;
		warn(warningMsg);
		if (listener != null) {
			listener.warning(generateErrorEvent(srcObject, warningMsg, e));
		}
	}

	// Runs all given filter specs in one RetrieveProperties call on the connection's property
	// collector and turns SOAP faults into DataAccessResourceFailureException, so callers only
	// deal with DataAccessException.
	private List<ObjectContent> performPropertySearch(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final List<PropertyFilterSpec> propFilterSec,
			final VirtualManagementSystemDataListener listener, final int retryCount)
					throws DataAccessException {
		List<ObjectContent> oc = null;
		try {
			oc = conn.getService().retrieveProperties(conn.getPropertyCollector(), propFilterSec);

			return oc;
		}
		catch (final InvalidPropertyFaultMsg | RuntimeFaultFaultMsg e) {
			throw new DataAccessResourceFailureException("SOAP fault encountered", e);
		}
	}

	// A SelectionSpec holding only a name points back at the TraversalSpec of that name, which is
	// how nested and recursive steps are written.
	private SelectionSpec createNamedSelectionSpec(final String name) {
		SelectionSpec selSpec = new SelectionSpec();
		selSpec.setName(name);
		return selSpec;
	}

	// Asks for the name and parent of every ResourcePool reachable from the root folder through
	// the full traversal; skipping the root leaves the root folder itself out of the results.
	private List<PropertyFilterSpec> createVmGroupFilterSpecForResourceType(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final VirtualMachineGroupType vmGroupType) {
		// get the resource pools reachable from the root folder
		PropertySpec resourcePoolPropSpec = new PropertySpec();
		resourcePoolPropSpec.setAll(Boolean.FALSE);
		resourcePoolPropSpec.getPathSet().addAll(Lists.newArrayList(new String[] {NAME_PROPERTY_NAME, PARENT_PROPERTY_NAME}));
		resourcePoolPropSpec.setType("ResourcePool");

		PropertyFilterSpec spec = new PropertyFilterSpec();
		spec.getPropSet().add(resourcePoolPropSpec);
		ObjectSpec os = new ObjectSpec();
		spec.getObjectSet().add(os);
		os.setObj(conn.getRootFolder());
		os.setSkip(Boolean.TRUE);
		os.getSelectSet().addAll(buildFullTraversal());

		return Lists.newArrayList(new PropertyFilterSpec[] {spec});
	}

	// Asks for the name and parent of every Folder reachable from the root folder through the full
	// traversal; with skip set, the root folder is not among the results.
	private List<PropertyFilterSpec> createVmGroupFilterSpecForFolderType(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final VirtualMachineGroupType vmGroupType) {
		PropertySpec folderPropSpec = new PropertySpec();
		folderPropSpec.setAll(Boolean.FALSE);
		folderPropSpec.getPathSet().addAll(Lists.newArrayList(new String[] {NAME_PROPERTY_NAME, PARENT_PROPERTY_NAME}));
		folderPropSpec.setType("Folder");

		PropertyFilterSpec spec = new PropertyFilterSpec();
		spec.getPropSet().add(folderPropSpec);
		ObjectSpec os = new ObjectSpec();
		spec.getObjectSet().add(os);
		os.setObj(conn.getRootFolder());
		os.setSkip(Boolean.TRUE);
		os.getSelectSet().addAll(buildFullTraversal());

		return Lists.newArrayList(new PropertyFilterSpec[] {spec});
	}

	// Chooses the top-level group search by group type; any other type throws
	// IllegalArgumentException.
	private List<PropertyFilterSpec> createVmGroupFilterSpecForType(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final VirtualMachineGroupType vmGroupType) {
		List<PropertyFilterSpec> pfs = null;
		switch (vmGroupType) {
		case FOLDER: {
			pfs = createVmGroupFilterSpecForFolderType(conn, vmGroupType);
			break;
		}
		case RESOURCE: {
			pfs = createVmGroupFilterSpecForResourceType(conn, vmGroupType);
			break;
		}
		default: {
			throw new IllegalArgumentException("Unhandled VirtualMachineGroupType: " + vmGroupType);
		}
		}
		return pfs;
	}

	// Turns each name into a name-only SelectionSpec; an empty array gives an empty list.
	private List<SelectionSpec> createSelectionSpec(final String[] names) {
		List<SelectionSpec> sss = new ArrayList<SelectionSpec>(names.length);
		SelectionSpec ss = null;
		for (int i = 0; i < names.length; i++) {
			ss = new SelectionSpec();
			ss.setName(names[i]);
			sss.add(ss);
		}
		return sss;
	}

	private TraversalSpec createTraversalSpec(final String name, final String type, final String path, final String[] selectPath) {
		return createTraversalSpec(name, type, path, createSelectionSpec(selectPath));
	}

	// Skip is always false, so objects reached by this step can match the filter's PropertySpec
	// and appear in results.
	private TraversalSpec createTraversalSpec(final String name, final String type, final String path, final List<SelectionSpec> selectSet) {
		TraversalSpec ts = new TraversalSpec();
		ts.setName(name);
		ts.setType(type);
		ts.setPath(path);
		ts.setSkip(Boolean.FALSE);
		if (selectSet != null) {
			ts.getSelectSet().addAll(selectSet);
		}
		return ts;
	}

	// Builds the shared traversal graph for root-folder searches: visitFolders walks
	// Folder.childEntity and chains to every named step; Datacenters lead to their host and VM
	// folders, and back into visitFolders; ComputeResources lead to hosts and resource pools;
	// pools recurse into pools and VMs; hosts lead to VMs and datastores; Datacenters also lead to
	// datastores. A step applies only to objects of its own type. Names are referenced across
	// steps, so renaming one means updating every select list that names it.
	private List<SelectionSpec> buildFullTraversal() {

		// Recurse through all ResourcePools
		TraversalSpec rpToRp = createTraversalSpec("rpToRp", "ResourcePool", "resourcePool", new String[] {"rpToRp", "rpToVm"});
		// Traversal through ResourcePool to VirtualMachine
		TraversalSpec rpToVm = createTraversalSpec("rpToVm", "ResourcePool", "vm", (List<SelectionSpec>) null);
		// Traversal through ComputeResource to ResourcePool
		TraversalSpec crToRp = createTraversalSpec("crToRp", "ComputeResource", "resourcePool", new String[] {"rpToRp", "rpToVm"});
		// Traversal through ComputeResource to HostSystem
		TraversalSpec crToH = createTraversalSpec("crToH", "ComputeResource", "host", (List<SelectionSpec>) null);
		// Traversal through Datacenter to Hostfolder
		TraversalSpec dcToHf = createTraversalSpec("dcToHf", "Datacenter", "hostFolder", new String[] {"visitFolders"});
		// Traversal through Datacenter to VM Folder
		TraversalSpec dcToVmf = createTraversalSpec("dcToVmf", "Datacenter", "vmFolder", new String[] {"visitFolders"});

		// Traversal through HostSystem to its VMs and datastores
		TraversalSpec HToVm = createTraversalSpec("HToVm", "HostSystem", "vm", new String[] {"visitFolders"});
		TraversalSpec HToDS = createTraversalSpec("HToDS", "HostSystem", "datastore", new String[] {"visitFolders"});

		// Recurse through Datacenter -> Datastore
		TraversalSpec DToDS = createTraversalSpec("DToDS", "Datacenter", "datastore", new String[] {"visitFolders"});

		// Recurse through the folders
		TraversalSpec visitFolders = createTraversalSpec("visitFolders", "Folder", "childEntity",
				new String[] {"visitFolders", "dcToHf", "dcToVmf", "crToH", "crToRp", "HToVm", "HToDS", "rpToVm", "DToDS"});

		// Every named step must be in this list for the name references to resolve; the search
		// starts at the root folder, so visitFolders is the step that first applies.
		return Lists.newArrayList(new SelectionSpec[] {visitFolders, dcToVmf, dcToHf, crToH, crToRp, rpToRp, HToVm, rpToVm, HToDS, DToDS});
	}

	// Reads groups in two passes over one search result. The first pass builds each group with its
	// VMs and maps its reference to the Folder; the second reads each parent reference and links
	// the child under a parent of the same managed type, then reports the group. Hosts and
	// datastores are cached across all groups, so each is fetched once per call.
	@Override
	public void getVirtualMachineGroups(final VirtualManagementSystem vms, final VirtualMachineGroupType vmGroupType, final Date lastImport, final VirtualManagementSystemDataListener listener)
			throws DataAccessException {

		VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn = null;
		try {
			conn = getConnection(vms);

			// cache of datastores to use to prevent retrieving the same datastore
			// for many VMs
			Map<String, Datastore> datastoreCache = new HashMap<String, Datastore>();

			// cache of hosts to use to prevent retrieving the same host for
			// many VMs
			Map<String, Host> hostCache = new HashMap<String, Host>();

			List<ObjectContent> ocary = performPropertySearch(conn, createVmGroupFilterSpecForType(conn, vmGroupType), listener, 0);

			if (ocary != null) {
				// maps managed object references to their groups so parents can be looked up
				Map<ManagedObjectReference, Folder> mofFolderMap = new HashMap<ManagedObjectReference, Folder>(ocary.size());

				// The first pass must finish before linking, because a parent can appear later in
				// the result list than its children.
				for (ObjectContent oc : ocary) {
					createVirtualMachineGroup(conn, oc, vmGroupType, datastoreCache, hostCache, lastImport, mofFolderMap, listener);
				}

				ManagedObjectReference parentMof = null;
				Folder parent = null;
				Folder vmGroup = null;
				for (ObjectContent oc : ocary) {
					vmGroup = mofFolderMap.get(oc.getObj());
					if (vmGroup != null) {
						List<DynamicProperty> props = oc.getPropSet();
						if (props != null) {
							for (DynamicProperty prop : props) {
								if (prop.getName().equals(PARENT_PROPERTY_NAME)) {
									parentMof = (ManagedObjectReference) prop.getVal();
									// A parent of another type, such as a Datacenter above a VM
									// folder, is left unlinked without a warning; a parent of the
									// right type missing from the map, such as the skipped root
									// folder, logs a warning.
									if (parentMof.getType().equals(getSubGroupTypeName(vmGroupType))) {
										parent = mofFolderMap.get(parentMof);
										if (parent != null) {
											if (parent.getSubGroups() == null) {
												parent.setSubGroups(new ArrayList<Folder>());
											}

											parent.getSubGroups().add(vmGroup);
											vmGroup.setParent(parent);
										}
										else {
											warn("Parent for group " + vmGroup.getName() + " not found");
										}
									}
									// A group has only one parent property, so the scan stops once
									// it is handled.
									break;
								}
							}
						}
					}

					listener.objectRead(generateObjectReadEvent(vms, vmGroup));
				}
			}
		}
		finally {
			// The connection is released only when getConnection succeeded, so a failed checkout
			// does not release one that was never taken.
			if (conn != null) {
				releaseConnection(vms);
			}
		}
	}

	// Collects the given properties for every object of the given type reachable from the root
	// folder through the full traversal, with skipRoot deciding whether the root folder itself may
	// be returned. It checks out and releases its own connection around the search.
	private List<ObjectContent> searchRecursive(final VirtualManagementSystem vms, final String root, final String rootPropName, final String type, final List<String> properties, final boolean skipRoot,
			final VirtualManagementSystemDataListener listener)
					throws DataAccessException {
		VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn = null;
		try {
			conn = getConnection(vms);

			PropertySpec propspec = new PropertySpec();
			propspec.setAll(Boolean.FALSE);
			propspec.getPathSet().addAll(properties);
			propspec.setType(type);
			PropertyFilterSpec spec = new PropertyFilterSpec();
			spec.getPropSet().add(propspec);
			ObjectSpec os = new ObjectSpec();
			spec.getObjectSet().add(os);
			os.setObj(conn.getRootFolder());
			os.setSkip(skipRoot);
			os.getSelectSet().addAll(buildFullTraversal());

			return performPropertySearch(conn, Lists.newArrayList(new PropertyFilterSpec[] {spec}), listener, 0);
		}
		finally {
			if (conn != null) {
				releaseConnection(vms);
			}
		}
	}

	// Builds a Datacenter holding only its name; other properties in the set are ignored.
	private Datacenter createDatacenter(final ObjectContent oc) {
		Datacenter datacenter = new Datacenter();

		List<DynamicProperty> props = oc.getPropSet();
		for (DynamicProperty prop : props) {
			if (prop.getName().equals(NAME_PROPERTY_NAME)) {
				datacenter.setName(prop.getVal().toString());
			}
		}

		return datacenter;
	}

	// Returns a Folder.childEntity step named folderTraversalSpec with skip set, whose select set
	// is additionalSelectionSpecs, or empty when that is null.
	private TraversalSpec createFolderTraversalSpec(final List<SelectionSpec> additionalSelectionSpecs, final boolean recurse) {
		SelectionSpec[] selSpecs = recurse ? new SelectionSpec[] {createNamedSelectionSpec("folderTraversalSpec")} : new SelectionSpec[0];

		if (additionalSelectionSpecs != null) {
			selSpecs = (SelectionSpec[]) ArrayUtil.append(selSpecs, additionalSelectionSpecs.toArray());
		}

		return createTraversalSpec("folderTraversalSpec", "Folder", "childEntity", true, additionalSelectionSpecs);
	}

	// Reports every Datacenter reachable from the root folder, with the system as parent. The root
	// is not skipped, but it is a Folder, so the Datacenter-typed property spec does not match it.
	@Override
	public void getDatacenters(final VirtualManagementSystem vms, final Date lastImport, final VirtualManagementSystemDataListener listener) throws DataAccessException {
		VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn = null;
		try {
			conn = getConnection(vms);

			PropertySpec propspec = new PropertySpec();
			propspec.setAll(false);
			propspec.getPathSet().addAll(STD_DATACENTER_PROPS);
			propspec.setType("Datacenter");
			PropertyFilterSpec spec = new PropertyFilterSpec();
			spec.getPropSet().add(propspec);
			ObjectSpec os = new ObjectSpec();
			spec.getObjectSet().add(os);
			os.setObj(conn.getRootFolder());
			os.setSkip(false);
			// Datacenters are reached through visitFolders on the root folder's childEntity and
			// any nested folders.
			os.getSelectSet().addAll(buildFullTraversal());

			List<ObjectContent> ocary = performPropertySearch(conn, Lists.newArrayList(new PropertyFilterSpec[] {spec}), listener, 0);
			if (ocary != null) {
				for (ObjectContent oc : ocary) {
					listener.objectRead(generateObjectReadEvent(vms, createDatacenter(oc)));
				}
			}
		}
		finally {
			if (conn != null) {
				releaseConnection(vms);
			}
		}
	}

	private Cluster createCluster(final ObjectContent oc) {
		Cluster cluster = new Cluster();

		List<DynamicProperty> props = oc.getPropSet();
		for (DynamicProperty prop : props) {
			if (prop.getName().equals(NAME_PROPERTY_NAME)) {
				cluster.setName(prop.getVal().toString());
			}
		}

		return cluster;
	}

	// Reports every ClusterComputeResource reachable from the root folder, with only its name set.
	@Override
	public void getClusters(final VirtualManagementSystem vms, final Date lastImport, final VirtualManagementSystemDataListener listener) throws DataAccessException {
		VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn = null;
		try {
			conn = getConnection(vms);

			// The type filter is ClusterComputeResource, so standalone ComputeResource objects are
			// not returned.
			List<ObjectContent> ocary = searchRecursive(vms, "Datacenter", "hostFolder", "ClusterComputeResource", STD_CLUSTER_PROPS, true, listener);
			if (ocary != null) {
				Cluster cluster = null;
				for (ObjectContent oc : ocary) {
					listener.objectRead(generateObjectReadEvent(vms, createCluster(oc)));
				}
			}
		}
		finally {
			if (conn != null) {
				releaseConnection(vms);
			}
		}
	}

	// Reports every Datastore reachable from the root folder through the Datacenter and host
	// datastore steps, each built by createDatastore.
	@Override
	public void getDatastores(final VirtualManagementSystem vms, final Date lastImport, final VirtualManagementSystemDataListener listener) throws DataAccessException {
		VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn = null;
		try {
			conn = getConnection(vms);

			List<ObjectContent> ocary = searchRecursive(vms, "Datacenter", "datastore", "Datastore", STD_DATASTORE_PROPS, true, listener);
			if (ocary != null) {
				for (ObjectContent oc : ocary) {
					listener.objectRead(generateObjectReadEvent(vms, createDatastore(oc)));
				}
			}
		}
		finally {
			if (conn != null) {
				releaseConnection(vms);
			}
		}
	}

	// Looks up one VM by UUID and builds it with fresh caches. Returns null when no VM matches or
	// when createVirtualMachine skips it as gray, template or with an unparsable UUID. With a null
	// lastQueryTime, a task-history boot time search spans the VM's whole history.
	@SuppressWarnings({"PMD.AvoidInstanceofChecks", "PMD.AvoidCatchingGenericException"})
	@Override
	public VirtualMachine getVirtualMachine(final VirtualManagementSystem vms, final String id, final VirtualManagementSystemDataListener listener) throws DataAccessException {
		VirtualMachine vm = null;
		VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn = null;
		Collection<VirtualMachine> virtualMachines = null;

		try {
			conn = getConnection(vms);

			// A null datacenter searches the whole inventory; true restricts the search to virtual
			// machines, and false matches the BIOS UUID rather than the instance UUID.
			ManagedObjectReference mor = conn.getService().findByUuid(conn.getServiceContent().getSearchIndex(), null, id, true, false);
			if (mor != null) {

				// cache of datastores to use to prevent retrieving the same
				// datastore for many VMs
				Map<String, Datastore> datastoreCache = new HashMap<String, Datastore>();

				// cache of hosts to use to prevent retrieving the same host
				// for many VMs
				Map<String, Host> hostCache = new HashMap<String, Host>();

				PropertySpec vmPropSpec = new PropertySpec();
				vmPropSpec.setType("VirtualMachine");
				vmPropSpec.getPathSet().addAll(STD_VMS_PROPS);

				ObjectSpec oSpec = new ObjectSpec();
				oSpec.setObj(mor);

				PropertyFilterSpec pfSpec = new PropertyFilterSpec();
				pfSpec.getPropSet().add(vmPropSpec);
				pfSpec.getObjectSet().add(oSpec);

				List<ObjectContent> searchResults = performPropertySearch(conn, Lists.newArrayList(new PropertyFilterSpec[] {pfSpec}), listener, 0);
				if (searchResults != null && searchResults.size() > 0) {
					// Only the first returned content is used, since the filter names a single
					// object.
					vm = createVirtualMachine(conn, searchResults.get(0), datastoreCache, hostCache, null, listener);
				}
			}
		}
		catch (final RemoteException | InvocationTargetException | IllegalAccessException | NoSuchMethodException | RuntimeFaultFaultMsg e) {
			throw new DataAccessResourceFailureException("Remote exception", e);
		}
		finally {
			if (conn != null) {
				releaseConnection(vms);
			}
		}

		return vm;
	}

	// Reports every usable VM reachable from the root folder, with the system as parent, using
	// caches shared across all VMs so each host and datastore is fetched once. Gray VMs, templates
	// and VMs with bad UUIDs are skipped without an event.
	@Override
	public void getVirtualMachines(final VirtualManagementSystem vms, final Date lastImport, final VirtualManagementSystemDataListener listener) throws DataAccessException {
		VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn = null;
		try {
			conn = getConnection(vms);

			// cache of datastores to use to prevent retrieving the same datastore
			// for many VMs
			Map<String, Datastore> datastoreCache = new HashMap<String, Datastore>();

			// cache of hosts to use to prevent retrieving the same host for
			// many VMs
			Map<String, Host> hostCache = new HashMap<String, Host>();

			// A failure on one VM is reported and logged inside the loop, and the rest are still
			// processed.
			List<ObjectContent> ocary = searchRecursive(vms, "Datacenter", "vmFolder", "VirtualMachine", STD_VMS_PROPS, true, listener);
			if (ocary != null) {
				VirtualMachine vm = null;
				for (ObjectContent oc : ocary) {
					vm = null;
					try {
						vm = createVirtualMachine(conn, oc, datastoreCache, hostCache, lastImport, listener);
					}
					catch (final IllegalAccessException | NoSuchMethodException | RemoteException | InvocationTargetException e) {
						listener.error(generateErrorEvent(null, "Failed to create virtual machine", e));
						error("Failed to create virtual machine", e);
					}
					if (vm != null) {
						listener.objectRead(generateObjectReadEvent(vms, vm));
					}
				}
			}
			else {
				// The warning fires only for a null search result; an empty list reports nothing
				// and logs nothing.
				warn("No virtual machines found for directory: " + vms.getName());
			}
		}
		finally {
			if (conn != null) {
				releaseConnection(vms);
			}
		}
	}

	// Logs out of the session and clears the port and service content from the connection; a
	// runtime fault is wrapped as DataAccessResourceFailureException.
	@Override
	protected void closeConnection(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection dataConnection) throws DataAccessException {
		try {
			dataConnection.getService().logout(dataConnection.getServiceContent().getSessionManager());
			dataConnection.setService(null);
			dataConnection.setServiceContent(null);
		}
		catch (final RuntimeFaultFaultMsg e) {
			throw new DataAccessResourceFailureException("SOAP fault encountered", e);
		}
	}

	// Fetches properties of a single object with no traversal, using the object's own managed type
	// for the PropertySpec. A null reference returns null without a call; an empty property list
	// sets all so every property of the object is returned.
	private List<ObjectContent> getObjectProperties(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ManagedObjectReference mobj, final List<String> properties,
			final VirtualManagementSystemDataListener listener, final int retryCount)
					throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {

		if (mobj == null) {
			return null;
		}
		ManagedObjectReference usecoll = conn.getPropertyCollector();

		PropertyFilterSpec spec = new PropertyFilterSpec();
		PropertySpec ps = new PropertySpec();
		spec.getPropSet().add(ps);
		ps.setAll(properties == null || properties.isEmpty());
		ps.setType(mobj.getType());
		ps.getPathSet().addAll(properties);
		ObjectSpec os = new ObjectSpec();
		spec.getObjectSet().add(os);
		os.setObj(mobj);
		os.setSkip(Boolean.FALSE);

		return conn.getService().retrieveProperties(usecoll, Lists.newArrayList(new PropertyFilterSpec[] {spec}));
	}

	/**
	 * Returns the value of the named property, unwrapping "ArrayOf" holder values through their getter.
	 */
	private Object getDynamicPropertyValue(final List<DynamicProperty> dynamicProperty, final String propertyName) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		Object propertyValue = null;
		if (dynamicProperty != null) {
			// The loop ends at the first matching entry whose value resolves non-null, so a later
			// entry with the same name is not read.
			for (int i = 0; i < dynamicProperty.size() && propertyValue == null; i++) {
				if (dynamicProperty.get(i).getName().equals(propertyName)) {
					Object dynamicPropertyVal = dynamicProperty.get(i).getVal();
					String dynamicPropertyName = dynamicPropertyVal.getClass().getName();
					if (dynamicPropertyName.contains("ArrayOf")) {
						String methodName = dynamicPropertyName.substring(dynamicPropertyName.indexOf("ArrayOf") + "ArrayOf".length(), dynamicPropertyName.length());
						if (methodExists(dynamicPropertyVal, "get" + methodName, null)) {
							methodName = "get" + methodName;
						}
						else {
							methodName = "get_" + methodName.toLowerCase();
						}
						// getDeclaredMethod finds only methods declared on the holder class
						// itself, while methodExists checks public methods including inherited
						// ones.
						Method getMorMethod = dynamicPropertyVal.getClass().getDeclaredMethod(methodName, null);
						propertyValue = getMorMethod.invoke(dynamicPropertyVal, null);

					}
					else if (dynamicPropertyVal.getClass().isArray()) {
						propertyValue = dynamicPropertyVal;
					}
					else {
						propertyValue = dynamicPropertyVal;
					}
				}
			}
		}
		return propertyValue;
	}

	// Null-tolerant wrapper: a null content gives null instead of an exception.
	private Object getDynamicPropertyValue(final ObjectContent objContent, final String propertyName) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		Object propertyValue = null;
		if (objContent != null) {
			propertyValue = getDynamicPropertyValue(objContent.getPropSet(), propertyName);
		}
		return propertyValue;
	}

	// Reads the property from the first content of the list, or returns null when the list is null
	// or empty.
	private Object getDynamicPropertyValueOC(final List<ObjectContent> objContent, final String propertyName) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		return getDynamicPropertyValue(objContent != null && objContent.size() > 0 ? objContent.get(0) : null, propertyName);
	}

	// Fetches one property of one object and returns its unwrapped value, or null when the object
	// is null or the property is absent.
	private Object getDynamicProperty(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ManagedObjectReference mor, final String propertyName,
			final VirtualManagementSystemDataListener listener)
					throws IllegalAccessException, RemoteException, NoSuchMethodException, InvocationTargetException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		return getDynamicPropertyValueOC(getObjectProperties(conn, mor, Lists.newArrayList(new String[] {propertyName}), listener, 0), propertyName);

	}

	// Checks for a public method with the given parameter types, inherited ones included; null
	// parameter types mean a no-argument method.
	private boolean methodExists(final Object obj, final String methodName, final Class[] parameterTypes) {
		boolean exists = false;
		Method method = null;
		try {
			method = obj.getClass().getMethod(methodName, parameterTypes);
		}
		catch (final NoSuchMethodException e) {
			// method stays null
		}
		if (method != null) {
			exists = true;
		}
		return exists;
	}

	// Builds, once per connection, a map from counter names to counter info plus a map from
	// counter ids to info, and stores both on the connection; synchronized on this DAO so
	// concurrent metric reads do not build them twice. When the perf manager returns no counters,
	// nothing is stored, null is returned, and the next call tries again.
	private synchronized Map<String, PerfCounterInfo> getPerformanceCounterNameInfoMap(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn,
			final ManagedObjectReference perfMgrMor, final VirtualManagementSystemDataListener listener)
					throws InvocationTargetException, NoSuchMethodException, RemoteException, IllegalAccessException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		Map<String, PerfCounterInfo> performanceCounterNameInfoMap = conn.getPerformanceCounterNameIdMap();

		if (performanceCounterNameInfoMap == null) {
			if (isTraceEnabled()) {
				trace("Initializing performance counter map");
			}

			@SuppressWarnings("unchecked")
			List<PerfCounterInfo> perfCounters = (List<PerfCounterInfo>) getDynamicProperty(conn, perfMgrMor, "perfCounter", listener);
			if (perfCounters != null && perfCounters.size() > 0) {
				performanceCounterNameInfoMap = new HashMap<String, PerfCounterInfo>(perfCounters.size());
				Map<Integer, PerfCounterInfo> idInfoMap = new HashMap<Integer, PerfCounterInfo>(perfCounters.size());
				for (PerfCounterInfo perfCounterInfo : perfCounters) {
					// Keys are group.name.rollup, so group cpu, name usagemhz, rollup average give
					// "cpu.usagemhz.average"; the rollup part is left off for NONE, and a later
					// counter with the same key replaces an earlier one.
					StringBuffer strbf = new StringBuffer(perfCounterInfo.getGroupInfo().getKey() + "." + perfCounterInfo.getNameInfo().getKey());
					if (perfCounterInfo.getRollupType() != PerfSummaryType.NONE) {
						strbf.append("." + perfCounterInfo.getRollupType().value());
					}
					performanceCounterNameInfoMap.put(strbf.toString(), perfCounterInfo);
					idInfoMap.put(perfCounterInfo.getKey(), perfCounterInfo);
				}

				// The id map is needed later by getMetricValue to find each counter's unit.
				conn.setPerformanceCounterNameIdMap(performanceCounterNameInfoMap);
				conn.setPerformanceCounterIdInfoMap(idInfoMap);
			}
		}

		return performanceCounterNameInfoMap;
	}

	private int getPerfCounterIdForName(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ManagedObjectReference perfMgrMor, final String name,
			final VirtualManagementSystemDataListener listener)
					throws InvocationTargetException, NoSuchMethodException, RemoteException, IllegalAccessException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		Map<String, PerfCounterInfo> performanceCounterNameIdMap = getPerformanceCounterNameInfoMap(conn, perfMgrMor, listener);
		// Returns the counter's numeric key, or -1 with a warning when the name is unknown or no
		// counters were loaded.
		if (performanceCounterNameIdMap != null && performanceCounterNameIdMap.containsKey(name)) {
			return performanceCounterNameIdMap.get(name).getKey();
		}

		warn("No counter id found for name: " + name);
		return -1;
	}

	// Maps a perf-based metric type to its vSphere counter name, resolves the counter id, and
	// records id to type in idTypeMap so returned samples can be typed again. Attribute types have
	// no case here and throw IllegalArgumentException, which is why createPerfMetricIds filters
	// them out first.
	@SuppressWarnings("PMD.ForLoopCanBeForeach")
	private int getPerfCounterIdForVirtualMetricType(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ManagedObjectReference perfMgrMor,
			final Map<Integer, VirtualMetricType> idTypeMap, final VirtualMetricType type, final VirtualManagementSystemDataListener listener)
					throws InvocationTargetException, NoSuchMethodException, RemoteException, IllegalAccessException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		String counterName = null;

		switch (type) {
		case CPU_AVERAGE_USAGE_MHZ: {
			counterName = "cpu.usagemhz.average";
			break;
		}
		case CPU_AVERAGE_USAGE_PERCENT: {
			counterName = "cpu.usage.average";
			break;
		}
		case CPU_TOTAL_READY_TIME_MS: {
			counterName = "cpu.ready.summation";
			break;
		}
		case CPU_TOTAL_WAIT_TIME_MS: {
			counterName = "cpu.wait.summation";
			break;
		}
		case CPU_UTILIZATION_MAX_LIMITED_5: {
			counterName = "rescpu.maxLimited5.latest";
			break;
		}
		case MEMORY_AVERAGE_USAGE_KB: {
			counterName = "mem.consumed.average";
			break;
		}
		case MEMORY_AVERAGE_HOST_SWAP_USAGE_KB: {
			counterName = "mem.swapused.average";
			break;
		}
		case MEMORY_AVERAGE_SWAP_USAGE_KB: {
			counterName = "mem.swapped.average";
			break;
		}
		case MEMORY_AVERAGE_USAGE_PERCENT: {
			counterName = "mem.usage.average";
			break;
		}
		case DISK_AVERAGE_IO_KBS: {
			counterName = "disk.usage.average";
			break;
		}
		case DISK_READ_COUNT: {
			counterName = "disk.numberRead.summation";
			break;
		}
		case DISK_WRITE_COUNT: {
			counterName = "disk.numberWrite.summation";
			break;
		}
		case DISK_AVERAGE_LATENCY_MS: {
			counterName = "disk.totalLatency.average";
			break;
		}
		case DISK_MAX_LATENCY_MS: {
			counterName = "disk.maxTotalLatency.latest";
			break;
		}
		case NETWORK_AVERAGE_IO_KBS: {
			counterName = "net.usage.average";
			break;
		}
		case NETWORK_PACKETS_TOTAL_RX: {
			counterName = "net.packetsRx.summation";
			break;
		}
		case NETWORK_PACKETS_TOTAL_TX: {
			counterName = "net.packetsTx.summation";
			break;
		}
		case NETWORK_PACKETS_DROPPED_RX: {
			counterName = "net.droppedRx.summation";
			break;
		}
		case NETWORK_PACKETS_DROPPED_TX: {
			counterName = "net.droppedTx.summation";
			break;
		}
		case MEMORY_AVERAGE_SWAP_IN_KBS: {
			counterName = "mem.swapinRate.average";
			break;
		}
		case MEMORY_AVERAGE_SWAP_OUT_KBS: {
			counterName = "mem.swapoutRate.average";
			break;
		}
		case MEMORY_AVERAGE_BALLOON_SIZE_KB: {
			counterName = "mem.vmmemctl.average";
			break;
		}
		case DATASTORE_READ_RATE_KB: {
			counterName = "datastore.read.average";
			break;
		}
		case DATASTORE_WRITE_RATE_KB: {
			counterName = "datastore.write.average";
			break;
		}
		default: {
			throw new IllegalArgumentException("No counter name for type: " + type);
		}
		}

		int id = getPerfCounterIdForName(conn, perfMgrMor, counterName, listener);
		// The first type registered for an id is kept, so if two types shared a counter, samples
		// for it would carry the first type.
		if (id != -1 && !idTypeMap.containsKey(id)) {
			idTypeMap.put(id, type);
		}
		return id;
	}

	@SuppressWarnings("PMD.ForLoopCanBeForeach")
	private List<PerfMetricId> createPerfMetricIds(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ManagedObjectReference perfMgrMor,
			final Map<Integer, VirtualMetricType> idTypeMap, final VirtualMetricType[] types, final String instanceName,
			final VirtualManagementSystemDataListener listener)
					throws InvocationTargetException, NoSuchMethodException, RemoteException, IllegalAccessException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		int metricCount = 0;
		for (VirtualMetricType type : types) {
			// Attribute metrics come from VM configuration, not from the perf manager, so they get
			// no metric id.
			if (!type.isVmAttribute()) {
				metricCount++;
			}
		}
		List<PerfMetricId> pmIdCol = new ArrayList<PerfMetricId>(metricCount);
		metricCount = 0;

		int perfCounterId = -1;
		PerfMetricId pmi = null;
		for (VirtualMetricType type : types) {
			if (!type.isVmAttribute()) {
				perfCounterId = getPerfCounterIdForVirtualMetricType(conn, perfMgrMor, idTypeMap, type, listener);
				if (perfCounterId != -1) {
					pmi = new PerfMetricId();
					pmi.setCounterId(perfCounterId);
					// An empty instance asks for the aggregate value per counter; "*" asks for
					// every instance, such as each disk or NIC.
					pmi.setInstance(instanceName);
					pmIdCol.add(pmi);
					metricCount++;
				}
			}
		}

		return pmIdCol;
	}

	// Moving the start back one millisecond turns an interval start of 10:00:00.000 into
	// 09:59:59.999; processVmAttributeMetrics moves such a .999 start forward again before
	// stepping through intervals.
	@Override
	protected Calendar getStart(final VirtualMachineMetricQueryInterval queryInterval) {
		// start one millisecond earlier than the interval start
		Calendar cal = super.getStart(queryInterval);
		cal.add(Calendar.MILLISECOND, -1);

		return cal;
	}

	// Reads the sample at index from an integer series and scales percent counters down by 100, so
	// a raw 2534 becomes 25.34; values of any other unit are returned unchanged. Other series
	// types throw IllegalArgumentException. The counter id map must already be loaded on the
	// connection.
	@SuppressWarnings("PMD.AvoidInstanceofChecks")
	private Number getMetricValue(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final int index, final PerfMetricSeries metricSeries) {
		Number value = null;
		if (metricSeries instanceof PerfMetricIntSeries) {
			value = (Number) ((PerfMetricIntSeries) metricSeries).getValue().get(index);
			if (isTraceEnabled()) {
				trace("Getting metric value, raw value " + value + ", type " + conn.getPerformanceCounterIdInfoMap().get(metricSeries.getId().getCounterId()).getUnitInfo().getKey());
			}

			return conn.getPerformanceCounterIdInfoMap().get(metricSeries.getId().getCounterId()).getUnitInfo().getKey().equalsIgnoreCase(PerformanceManagerUnit.PERCENT.toString())
					? value.doubleValue() / 100.0 : value;
		}
		else {
			throw new IllegalArgumentException("Unhandled PerfMetricSeries type: " + metricSeries.getClass());
		}
	}

	// Flattens the perf results into one VirtualMetric per sample per series: an entity with 12
	// samples and 3 series yields 36 metrics. Each metric takes its type from idTypeMap, its time
	// from the sample, its instance from the series id and its source from objRefMap, where an
	// unmapped entity gives a null source.
	private Collection<VirtualMetric> processMetrics(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final Map<Integer, VirtualMetricType> idTypeMap,
			final List<PerfEntityMetricBase> metrics, final Map<ManagedObjectReference, AbstractVirtualObject> objRefMap) {

		Collection<VirtualMetric> vmMetrics = new ArrayList<VirtualMetric>();

		List<PerfSampleInfo> sampleInfo = null;
		List<PerfMetricSeries> metricSeries = null;
		VirtualMetric vmMetric = null;

		for (PerfEntityMetricBase metric : metrics) {
			if (metric instanceof PerfEntityMetric) {
				sampleInfo = ((PerfEntityMetric) metric).getSampleInfo();
				metricSeries = ((PerfEntityMetric) metric).getValue();
				if (sampleInfo != null && sampleInfo.size() > 0) {
					for (int i = 0; i < sampleInfo.size(); i++) {
						if (metricSeries != null && metricSeries.size() > 0) {
							for (int j = 0; j < metricSeries.size(); j++) {
								vmMetric = new VirtualMetric();
								// The counter id is boxed so the lookup uses the same Integer keys
								// that getPerfCounterIdForVirtualMetricType stored.
								vmMetric.setType(idTypeMap.get(new Integer(metricSeries.get(j).getId().getCounterId())));
								vmMetric.setTime(sampleInfo.get(i).getTimestamp().toGregorianCalendar().getTime());
								vmMetric.setValue(getMetricValue(conn, i, metricSeries.get(j)));
								vmMetric.setInstance(metricSeries.get(j).getId().getInstance());
								vmMetric.setSource(objRefMap.get(metric.getEntity()));
								if (isTraceEnabled()) {
									trace("Processed metric: " + vmMetric);
								}
								vmMetrics.add(vmMetric);
							}
						}
						else {
							warn("No metric values found for metric" + metric + ", sample: " + sampleInfo.get(i).getTimestamp());
						}
					}
				}
				else {
					warn("No sample info found for metric: " + metric);
				}
			}
			else {
				warn("Unhandled metric of type: " + metric.getClass());
			}
		}

		return vmMetrics;
	}

	// Builds one perf query for one entity in normal format over the given window, with metric ids
	// for every perf-based type. A null interval, start or end leaves that field unset.
	private PerfQuerySpec createPerfQuerySpec(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ManagedObjectReference perfMgrMor,
			final ManagedObjectReference vmRef, final Map<Integer, VirtualMetricType> idTypeMap, final VirtualMetricType[] types, final GregorianCalendar start, final GregorianCalendar end,
			final VirtualMetricSampleInterval sampleInterval, final String instanceName, final VirtualManagementSystemDataListener listener)
					throws InvocationTargetException, NoSuchMethodException, DatatypeConfigurationException, RemoteException, IllegalAccessException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		PerfQuerySpec pqs = new PerfQuerySpec();
		pqs.setEntity(vmRef);
		pqs.setFormat(PerfFormat.NORMAL.value());
		if (sampleInterval != null) {
			// The interval id is the sample length in seconds, so a 300-second sample interval
			// asks for samples of that length.
			pqs.setIntervalId(sampleInterval.getSampleLengthInSeconds());
		}

		DatatypeFactory df = DatatypeFactory.newInstance();

		if (start != null) {
			pqs.setStartTime(df.newXMLGregorianCalendar(start));
		}
		if (end != null) {
			pqs.setEndTime(df.newXMLGregorianCalendar(end));
		}

		pqs.getMetricId().addAll(createPerfMetricIds(conn, perfMgrMor, idTypeMap, types, instanceName, listener));

		return pqs;

	}

	// True only when the first content's runtime.powerState equals POWERED_ON; a null or empty
	// list, or a missing property, gives false.
	private boolean isVmOn(final List<ObjectContent> oc) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object powerState = getDynamicPropertyValueOC(oc, VM_POWERSTATE_PROPERTY_NAME);
		return powerState != null && ((com.vmware.vim25.VirtualMachinePowerState) powerState).equals(com.vmware.vim25.VirtualMachinePowerState.POWERED_ON);
	}

	// Turns successful tasks into power-state changes timed at task completion: power-on task ids
	// add ON and power-off ids add OFF, with reboot and reset adding both. Returns an empty list
	// for null or empty input; the list is sorted by VirtualMachinePowerStateChangeComparator.
	private List<VirtualMachinePowerStateChange> getVmStartStopTimes(final List<TaskInfo> vmTasks) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, RemoteException {
		List<VirtualMachinePowerStateChange> powerStateChanges = new ArrayList<VirtualMachinePowerStateChange>();

		if (vmTasks != null && vmTasks.size() > 0) {
			VirtualMachinePowerStateChange vmPowerState = null;
			for (TaskInfo taskInfo : vmTasks) {
				if (taskInfo.getState() == TaskInfoState.SUCCESS) {
					if (isDebugEnabled()) {
						debug("TaskInfo: VM = " + taskInfo.getEntityName() + ", description = " + taskInfo.getDescriptionId() + ", start at " + taskInfo.getStartTime() + ", completed "
								+ taskInfo.getCompleteTime());
					}
					if (POWER_ON_TASK_DESCRIPTIONS.contains(taskInfo.getDescriptionId())) {
						vmPowerState = new VirtualMachinePowerStateChange();
						vmPowerState.setChangeTime(taskInfo.getCompleteTime().toGregorianCalendar());
						vmPowerState.setPowerState(VirtualMachinePowerState.ON);
						powerStateChanges.add(vmPowerState);
					}
					if (POWER_OFF_TASK_DESCRIPTIONS.contains(taskInfo.getDescriptionId())) {
						vmPowerState = new VirtualMachinePowerStateChange();
						vmPowerState.setChangeTime(taskInfo.getCompleteTime().toGregorianCalendar());
						vmPowerState.setPowerState(VirtualMachinePowerState.OFF);
						powerStateChanges.add(vmPowerState);
					}
				}
			}
		}

		Collections.sort(powerStateChanges, new VirtualMachinePowerStateChangeComparator());

		return powerStateChanges;
	}

	// True when any change time lies within the query window, both ends inclusive; the list must
	// not be null.
	private boolean didVmPowerStateChangeDuringQueryPeriod(final Calendar queryStart, final Calendar queryEnd, final List<VirtualMachinePowerStateChange> vmPowerStateChanges) {
		boolean changed = false;

		for (VirtualMachinePowerStateChange vmPowerStateChange : vmPowerStateChanges) {
			if (vmPowerStateChange.getChangeTime().compareTo(queryStart) >= 0 && vmPowerStateChange.getChangeTime().compareTo(queryEnd) <= 0) {
				changed = true;
			}

			if (changed) {
				break;
			}
		}

		return changed;
	}

	// Picks a metric time from the power-state changes around defaultTime and rounds it to the
	// sample interval only when it differs from defaultTime, tested by reference. For an off time,
	// each qualifying OFF later in the list replaces the earlier one; for an on time, the scan
	// stops at the first qualifying ON.
	@SuppressWarnings({"PMD.UseProperClassLoader", "PMD.UselessVariable"})
	private Calendar getMetricTime(final Calendar defaultTime, final List<VirtualMachinePowerStateChange> vmPowerStateChanges, final VirtualMetricSampleInterval sampleInterval, final boolean wantOnTime) {
		Calendar metricTime = defaultTime;

		// for an off time, the last power-off in the list before the default time is used;
		// for an on time, the first power-on in the list after the default time is used
		for (VirtualMachinePowerStateChange vmPowerStateChange : vmPowerStateChanges) {
			if (!wantOnTime) {
				if (vmPowerStateChange.getPowerState().equals(VirtualMachinePowerState.OFF)) {
					if (vmPowerStateChange.getChangeTime().compareTo(defaultTime) == -1) {
						metricTime = vmPowerStateChange.getChangeTime();
					}
				}
			}
			else {
				if (vmPowerStateChange.getPowerState().equals(VirtualMachinePowerState.ON)) {
					if (vmPowerStateChange.getChangeTime().compareTo(defaultTime) == 1) {
						metricTime = vmPowerStateChange.getChangeTime();
						break;
					}
				}
			}
		}

		if (metricTime != defaultTime) {
			metricTime = roundToSampleInterval(metricTime, sampleInterval);
		}

		return metricTime;
	}

	// Reads task history for one object only (SELF recursion), optionally only successful tasks,
	// filtered by completion time when a start or end is given. The collector created on the
	// server is destroyed in the finally block, including when reading fails.
	@SuppressWarnings("PMD.MethodArgumentCouldBeFinal")
	private List<TaskInfo> getTasksForManagedObject(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ManagedObjectReference vmRef, final GregorianCalendar start,
			final GregorianCalendar end,
			final boolean successfulOnly)
					throws RemoteException, DatatypeConfigurationException, InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		List<TaskInfo> taskInfoList = new ArrayList<TaskInfo>();

		TaskFilterSpec taskFilterSpec = new TaskFilterSpec();

		TaskFilterSpecByEntity entityTFS = new TaskFilterSpecByEntity();
		entityTFS.setEntity(vmRef);
		entityTFS.setRecursion(TaskFilterSpecRecursionOption.SELF);
		taskFilterSpec.setEntity(entityTFS);

		if (successfulOnly) {
			taskFilterSpec.getState().add(TaskInfoState.SUCCESS);
		}

		DatatypeFactory df = DatatypeFactory.newInstance();

		if (start != null || end != null) {
			TaskFilterSpecByTime timeSpec = new TaskFilterSpecByTime();
			if (start != null) {
				timeSpec.setBeginTime(df.newXMLGregorianCalendar(start));
			}
			if (end != null) {
				timeSpec.setEndTime(df.newXMLGregorianCalendar(end));
			}
			timeSpec.setTimeType(TaskFilterSpecTimeOption.COMPLETED_TIME);
			taskFilterSpec.setTime(timeSpec);
		}

		ManagedObjectReference taskCollectorRef = null;

		try {
			taskCollectorRef = conn.getService().createCollectorForTasks(conn.getServiceContent().getTaskManager(), taskFilterSpec);
			List<TaskInfo> taskInfoArray = null;
			if (taskCollectorRef != null) {
				do {
					// Pages of 100 are read until a short page arrives: 250 tasks come as 100, 100
					// and 50; exactly 200 come as 100, 100 and an empty page.
					taskInfoArray = conn.getService().readNextTasks(taskCollectorRef, COLLECTOR_PAGE_SIZE);
					if (taskInfoArray != null) {
						for (TaskInfo taskInfo : taskInfoArray) {
							taskInfoList.add(taskInfo);
						}
					}
				} while (taskInfoArray != null && taskInfoArray.size() >= COLLECTOR_PAGE_SIZE);
			}
		}
		finally {
			if (taskCollectorRef != null) {
				conn.getService().destroyCollector(taskCollectorRef);
			}
		}

		return taskInfoList;
	}

	// Rethrows the fault unless its fault string contains "not implemented", in which case it is
	// swallowed.
	private void handleNotImplementedException(final AxisFault e) throws AxisFault {
		if (e.getFaultString().indexOf("not implemented") < 0) {
			// throw the exception if it is NOT a 'not implemented exception
			throw e;
		}
	}

	// Produces attribute metrics for one VM and type from current configuration, repeated at each
	// sample step from start to end. Power state and the type's own property are fetched together.
	// Nothing is produced unless the VM is on now, its power state changed during the window, or
	// the type records while the VM is off.
	@SuppressWarnings({"PMD.CyclomaticComplexity", "PMD.UselessVariable"})
	private Collection<VirtualMetric> processVmAttributeMetric(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ManagedObjectReference vmRef, final VirtualMetricType type,
			final Calendar start, final Calendar end, final VirtualMetricSampleInterval sampleInterval,
			final Calendar vmCreationDate, final List<VirtualMachinePowerStateChange> vmPowerStateChanges, final boolean powerStateChangedDuringQueryPeriod,
			final AbstractVirtualObject vObj, final VirtualManagementSystemDataListener listener) throws RemoteException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
			InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		Collection<VirtualMetric> vmAttrMetrics = new ArrayList<VirtualMetric>();

		// Rounding lets the creation date be compared with interval start times on the same grid.
		Calendar roundedVmCreationDate = vmCreationDate != null ? roundToSampleInterval(vmCreationDate, sampleInterval) : null;

		List<String> propNames = Lists.newArrayList(new String[] {VM_POWERSTATE_PROPERTY_NAME});
		switch (type) {
		case MEMORY_ALLOCATED_MB: {
			propNames.add(VM_MEMORY_MB_PROPERTY_NAME);
			break;
		}
		case STORAGE_ALLOCATED_KB: {
			propNames.add(VM_DEVICES_PROPERTY_NAME);
			break;
		}
		case CPU_ALLOCATED_USAGE_MHZ: {
			propNames.add(VM_CPU_RESERVATION_PROPERTY_NAME);
			break;
		}
		case MEMORY_SWAP_SIZE_KB: {
			propNames.add(VM_SUMMARY_MEM_SIZE);
			propNames.add(VM_SUMMARY_MEM_RESERVED_SIZE);
			break;
		}
		default: {
			throw new IllegalArgumentException("Unhandled VirtualMachineMetricType type: " + type);
		}
		}

		List<ObjectContent> oc = getObjectProperties(conn, vmRef, propNames, listener, 0);
		boolean vmOnNow = isVmOn(oc);
		// vmOnNow is taken from the same fetch as the metric property, so the gating check and the
		// value come from one read.
		if (vmOnNow || powerStateChangedDuringQueryPeriod || type.doRecordIfVmOff()) {
			Number metricValue = null;
			if (oc != null && oc.size() > 0) {
				switch (type) {
				case MEMORY_ALLOCATED_MB: {
					// memoryMB becomes the allocated-memory value directly, in MB.
					metricValue = (Integer) getDynamicPropertyValueOC(oc, VM_MEMORY_MB_PROPERTY_NAME);
					break;
				}
				case STORAGE_ALLOCATED_KB: {
					@SuppressWarnings("PMD.LooseCoupling")
					List<VirtualDevice> devices = (List<VirtualDevice>) getDynamicPropertyValueOC(oc, VM_DEVICES_PROPERTY_NAME);
					long totalStorage = 0;
					if (devices != null) {
						for (VirtualDevice vd : devices) {
							if (vd instanceof com.vmware.vim25.VirtualDisk) {
								totalStorage += ((com.vmware.vim25.VirtualDisk) vd).getCapacityInKB();
							}
						}
					}
					// Sums capacityInKB over virtual disks only, so two disks of 10485760 KB give
					// 20971520 KB; with no devices the value is 0, which is still recorded.
					metricValue = totalStorage;
					break;
				}
				case CPU_ALLOCATED_USAGE_MHZ: {
					Long reservationSize = (Long) getDynamicPropertyValueOC(oc, VM_CPU_RESERVATION_PROPERTY_NAME);
					// A reservation of zero or less yields no value, so no CPU allocation metric
					// is emitted.
					if (reservationSize != null && reservationSize > 0) {
						metricValue = reservationSize;
					}
					break;
				}
				case MEMORY_SWAP_SIZE_KB: {
					Integer memSizeMb = (Integer) getDynamicPropertyValueOC(oc, VM_SUMMARY_MEM_SIZE);
					Integer memResSizeMb = (Integer) getDynamicPropertyValueOC(oc, VM_SUMMARY_MEM_RESERVED_SIZE);
					if (memSizeMb != null && memResSizeMb != null) {
						// For example 4096 MB configured with 1024 MB reserved gives (4096 - 1024)
						// * 1024 = 3145728 KB.
						metricValue = (memSizeMb - memResSizeMb) * 1024;
					}
					break;
				}
				default: {
					throw new IllegalArgumentException("Unhandled VirtualMachineMetricType type: " + type);
				}
				}
			}

			if (metricValue != null) {
				Calendar currentInterval = Calendar.getInstance();
				currentInterval.setTime(start.getTime());
				VirtualMetric vmMetric = null;
				// The end is inclusive, so a step landing exactly on end is recorded; each step is
				// advanced by incrementCalendarByInterval.
				while (currentInterval.compareTo(end) <= 0) {
					// Steps before the rounded creation date are skipped; when no creation event
					// was found, no step is skipped for this reason.
					if (roundedVmCreationDate == null || roundedVmCreationDate.compareTo(currentInterval) <= 0) {
						if (type.doRecordIfVmOff() || wasVmOnDuringInterval(currentInterval, vmOnNow, vmPowerStateChanges)) {
							vmMetric = new VirtualMetric();
							vmMetric.setTime(currentInterval.getTime());
							vmMetric.setType(type);
							vmMetric.setValue(metricValue);
							vmMetric.setSource(vObj);
							vmAttrMetrics.add(vmMetric);
						}
					}
					incrementCalendarByInterval(currentInterval, sampleInterval);
				}
			}
		}

		return vmAttrMetrics;
	}

	// Looks for clone, create or deploy events on the VM itself within the window and returns the
	// creation time of one found, or null when none is found. Pages of 100 are read until a page
	// holds fewer or a null page arrives; the inner break stops at the first match in a page, but
	// a match in a later page replaces it. The collector is destroyed in finally.
	@SuppressWarnings("PMD.MethodArgumentCouldBeFinal")
	private Calendar getVmCreationTime(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final ManagedObjectReference vmRef, final GregorianCalendar start, final GregorianCalendar end)
			throws RemoteException,
			DatatypeConfigurationException, RuntimeFaultFaultMsg, InvalidStateFaultMsg {
		Calendar vmCreationTime = null;

		ManagedObjectReference eventCollectorRef = null;

		try {
			EventFilterSpec efs = new EventFilterSpec();
			EventFilterSpecByEntity entitySpec = new EventFilterSpecByEntity();
			entitySpec.setEntity(vmRef);
			entitySpec.setRecursion(EventFilterSpecRecursionOption.SELF);
			efs.setEntity(entitySpec);

			DatatypeFactory df = DatatypeFactory.newInstance();
			if (start != null || end != null) {
				EventFilterSpecByTime timeSpec = new EventFilterSpecByTime();
				if (start != null) {
					timeSpec.setBeginTime(df.newXMLGregorianCalendar(start));
				}
				if (end != null) {
					timeSpec.setEndTime(df.newXMLGregorianCalendar(end));
				}
				efs.setTime(timeSpec);
			}

			// The type filter and the instanceof test name the same three event classes, so only
			// creation-type events can set the result.
			efs.getType().addAll(Lists.newArrayList(new String[] {"VmClonedEvent", "VmCreatedEvent", "VmDeployedEvent"}));

			eventCollectorRef = conn.getService().createCollectorForEvents(conn.getServiceContent().getEventManager(), efs);
			if (eventCollectorRef != null) {
				List<Event> events = null;
				while (events == null || events.size() == COLLECTOR_PAGE_SIZE) {
					events = conn.getService().readNextEvents(eventCollectorRef, COLLECTOR_PAGE_SIZE);
					if (events != null) {
						for (Event event : events) {
							if (event instanceof VmClonedEvent || event instanceof VmCreatedEvent || event instanceof VmDeployedEvent) {
								vmCreationTime = event.getCreatedTime().toGregorianCalendar();
								break;
							}
						}
					}
					else {
						break;
					}
				}
			}
		}
		finally {
			if (eventCollectorRef != null) {
				conn.getService().destroyCollector(eventCollectorRef);
			}
		}

		return vmCreationTime;
	}

	// Drives attribute metrics for every mapped VM and every attribute type. Task history,
	// creation time and window change are fetched only when some attribute type needs the VM to be
	// on; otherwise they stay null or false, which is harmless because every attribute type then
	// records while off and never consults the power history.
	private Collection<VirtualMetric> processVmAttributeMetrics(final VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn, final Map<ManagedObjectReference, AbstractVirtualObject> objRefMap,
			final VirtualMetricType[] types,
			final GregorianCalendar start, final GregorianCalendar end, final VirtualMetricSampleInterval sampleInterval, final VirtualManagementSystemDataListener listener)
					throws RemoteException,
					NoSuchMethodException, DatatypeConfigurationException, InvalidPropertyFaultMsg, IllegalAccessException, InvocationTargetException, RuntimeFaultFaultMsg, InvalidStateFaultMsg {
		if (isTraceEnabled()) {
			trace("Fetching VM attribute metrics");
		}

		Collection<VirtualMetric> vmAttrMetrics = new ArrayList<VirtualMetric>();

		List<TaskInfo> vmTasksInPeriod = null;

		GregorianCalendar newStart = (GregorianCalendar) GregorianCalendar.getInstance();
		newStart.setTime(start.getTime());

		// A start of 09:59:59.999 set by getStart becomes 10:00:00.000, putting the attribute
		// intervals back on the sample grid.
		if (newStart.get(Calendar.MILLISECOND) == 999) {
			// a start one millisecond short of a full second is moved up to that second
			newStart.add(Calendar.MILLISECOND, 1);
		}

		boolean vmRequiredToBeOn = false;
		for (VirtualMetricType vmType : types) {
			if (vmType.isVmAttribute() && !vmType.doRecordIfVmOff()) {
				vmRequiredToBeOn = true;
				break;
			}
		}

		if (isTraceEnabled()) {
			trace("Metrics require VM to be on: " + vmRequiredToBeOn);
		}

		List<VirtualMachinePowerStateChange> vmPowerStateChanges = null;
		for (ManagedObjectReference vmRef : objRefMap.keySet()) {
			// The task list from getTasksForManagedObject is never null, so when tasks are read
			// the change list is never null either, which didVmPowerStateChangeDuringQueryPeriod
			// requires.
			vmTasksInPeriod = vmRequiredToBeOn ? getTasksForManagedObject(conn, vmRef, newStart, end, true) : null;
			vmPowerStateChanges = vmTasksInPeriod != null ? getVmStartStopTimes(vmTasksInPeriod) : null;

			Calendar vmCreationDate = vmRequiredToBeOn ? getVmCreationTime(conn, vmRef, newStart, end) : null;

			boolean powerStateChangedDuringQueryPeriod = vmRequiredToBeOn ? didVmPowerStateChangeDuringQueryPeriod(newStart, end, vmPowerStateChanges) : false;

			for (VirtualMetricType type : types) {
				if (type.isVmAttribute()) {
					vmAttrMetrics.addAll(processVmAttributeMetric(conn, vmRef, type, newStart, end, sampleInterval, vmCreationDate, vmPowerStateChanges,
							powerStateChangedDuringQueryPeriod, objRefMap.get(vmRef), listener));
				}
			}
		}

		return vmAttrMetrics;
	}

	// Resolves each object to a managed reference by UUID, builds one perf query per reference,
	// runs them in batches through queryPerf and flattens the results, then appends attribute
	// metrics for VMs. Returns null when no object resolves or nothing is collected. start and end
	// must be GregorianCalendar instances because they are cast; a ClassCastException is not among
	// the wrapped exception types.
	@SuppressWarnings("PMD.ExcessiveMethodLength")
	@Override
	public Collection<VirtualMetric> getMetrics(final VirtualManagementSystem vms, final AbstractVirtualObject[] objs, final VirtualMetricType[] types, final Calendar start, final Calendar end,
			final VirtualMetricSampleInterval sampleInterval,
			final boolean summarize, final VirtualManagementSystemDataListener listener) throws DataAccessException {
		Collection<VirtualMetric> metricCol = null;

		VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection conn = null;
		try {
			conn = getConnection(vms);

			ManagedObjectReference pmRef = conn.getServiceContent().getPerfManager();

			if (isTraceEnabled()) {
				trace("Getting managed-object references for " + objs.length + " objects");
			}

			// maps the managed object reference to the source virtual object
			Map<ManagedObjectReference, AbstractVirtualObject> objRefMap = new HashMap<ManagedObjectReference, AbstractVirtualObject>(objs.length);

			ManagedObjectReference moRef = null;
			for (int i = 0; i < objs.length; i++) {
				// VMs are searched as virtual machines and other objects as hosts, both by BIOS
				// UUID; objects that do not resolve are dropped without an event.
				moRef = conn.getService().findByUuid(conn.getServiceContent().getSearchIndex(), null, objs[i].getId().toString(), objs[i] instanceof VirtualMachine ? true : false, false);
				if (moRef != null) {
					objRefMap.put(moRef, objs[i]);
				}
			}

			if (isTraceEnabled()) {
				trace("References retreived, create PerfQuerySpecs");
			}

			if (objRefMap.size() > 0) {
				boolean containsVmAttrMetrics = containsVmAttributeMetrics(types);

				// maps performance counter ids to metric types
				Map<Integer, VirtualMetricType> counterIdTypeMap = new HashMap<Integer, VirtualMetricType>();

				List<PerfQuerySpec> pqsList = new ArrayList<PerfQuerySpec>(objRefMap.size());
				Iterator<ManagedObjectReference> moIt = objRefMap.keySet().iterator();
				// The iterator is advanced once per entry, so each reference gets exactly one
				// query spec.
				for (int i = 0; i < objRefMap.size(); i++) {
					pqsList.add(createPerfQuerySpec(conn, pmRef, moIt.next(), counterIdTypeMap, types, (GregorianCalendar) start, (GregorianCalendar) end, sampleInterval,
							summarize ? "" : "*", listener));
				}

				if (isTraceEnabled()) {
					trace("Specs created");
				}

				// Every spec is built from the same types with the cached counter map, so the
				// first spec's metric count stands for all of them.
				if (pqsList.get(0).getMetricId().size() == 0 && !containsVmAttrMetrics) {
					throw new IllegalStateException("No metrics retrievable.");
				}

				if (pqsList.get(0).getMetricId().size() > 0) {
					@SuppressWarnings("PMD.UnnecessaryLocalBeforeReturn")
					// at most 64 metrics are queried at once, so the entities
					// are fetched in batches
					int maxQueries = 64;
					// Integer division already floors: 5 metrics per entity gives 64 / 5 = 12
					// entities per call, so 20 entities go out as calls of 12 and 8.
					int maxEntities = (int) Math.floor(maxQueries / pqsList.get(0).getMetricId().size());

					if (isTraceEnabled()) {
						trace("Fetching metrics, paqArray size is: " + pqsList.size() + ", will fetch " + maxEntities + " entities at once");
					}

					List<PerfEntityMetricBase> metrics = null;
					// increment by maxEntities
					for (int fetchCount = 0; fetchCount < pqsList.size(); fetchCount += maxEntities) {
						if (isTraceEnabled()) {
							trace("Fetching " + maxEntities + " entities starting at " + fetchCount);
						}

						metrics = conn.getService().queryPerf(pmRef, pqsList.subList(fetchCount, Math.min(fetchCount + maxEntities, pqsList.size())));
						if (isTraceEnabled()) {
							trace("Metrics retreived");
						}

						if (metrics != null) {
							if (isTraceEnabled()) {
								trace("Starting metric processing");
							}

							// The collection is created from the first non-null batch and extended
							// by later ones; processMetrics returns an ArrayList, so addAll works
							// on it.
							if (metricCol == null) {
								metricCol = processMetrics(conn, counterIdTypeMap, metrics, objRefMap);
							}
							else {
								metricCol.addAll(processMetrics(conn, counterIdTypeMap, metrics, objRefMap));
							}
							if (isTraceEnabled()) {
								trace("Metric processing complete");
							}
						}
					}
				}

				if (containsVmAttrMetrics) {
					// Only the first object is checked, on the expectation that all objects in one
					// call are of the same kind.
					if (!(objs[0] instanceof VirtualMachine)) {
						throw new IllegalArgumentException("Attribute metrics only applicable to virtual machines");
					}
					if (metricCol == null) {
						metricCol = new ArrayList<VirtualMetric>();
					}

					metricCol.addAll(processVmAttributeMetrics(conn, objRefMap, types, (GregorianCalendar) start, (GregorianCalendar) end, sampleInterval, listener));
				}
			}
		}
		catch (final InvalidPropertyFaultMsg | DatatypeConfigurationException | InvalidStateFaultMsg | RemoteException | DataAccessException | RuntimeFaultFaultMsg | InvocationTargetException
				| NoSuchMethodException | IllegalAccessException
				| IllegalStateException | IllegalArgumentException e) {
			// Checked faults, reflection errors and the IllegalStateException and
			// IllegalArgumentException thrown above are all wrapped, so callers see only
			// DataAccessException; the connection is still released in finally.
			throw new DataAccessResourceFailureException("Unexpected exception", e);
		}
		finally {
			if (conn != null) {
				releaseConnection(vms);
			}
		}

		return metricCol;
	}
}
