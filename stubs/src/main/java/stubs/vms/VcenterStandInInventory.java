// Stand-in for a vCenter server (which commands other machines and is not rebuilt): the inventory
// and the operations the vc2x reader of 026_backend calls, answered from a small made-up
// datacenter. VcenterStandInServer puts it on HTTP.
package stubs.vms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.HostCpuInfo;
import com.vmware.vim25.HostCpuPackage;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostSystemInfo;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSampleInfo;
import com.vmware.vim25.PerfSummaryType;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VmCreatedEvent;
import com.vmware.vim25.VmfsDatastoreInfo;

/**
 * One datacenter "DC1" with a VM folder holding "web01" and a "Desktops" folder ("db01",
 * "desk01"), a cluster "Cluster1" with one host "esx01.lab.local" and a resource pool "Pool A"
 * under its root pool, and one VMFS datastore "datastore1". web01 and db01 run, desk01 is off.
 * The performance manager knows 18 counters; the host and the VMs have a base value for some of
 * them, and each sample varies that base with its time. Tasks (power on/off) and creation events
 * are kept per VM. Objects are found by their (type, id) reference; properties by path.
 */
public class VcenterStandInInventory implements VimPortType {

	public static final String WEB01_UUID = "4210a1b2-c3d4-4e5f-8a9b-0c1d2e3f4a01";
	public static final String DB01_UUID = "4210a1b2-c3d4-4e5f-8a9b-0c1d2e3f4a02";
	public static final String DESK01_UUID = "4210a1b2-c3d4-4e5f-8a9b-0c1d2e3f4a03";
	public static final String HOST_UUID = "30393137-3136-4d32-3232-333430304a41";

	/** Inventory types and the types they extend, for matching specs against objects. */
	private static final Map<String, String> SUPER_TYPES = new HashMap<String, String>();

	static {
		SUPER_TYPES.put("ClusterComputeResource", "ComputeResource");
		for (String type : new String[] {"Folder", "Datacenter", "ComputeResource", "ResourcePool", "HostSystem",
				"VirtualMachine", "Datastore"}) {
			SUPER_TYPES.put(type, "ManagedEntity");
		}
	}

	private final String userName;
	private final String password;

	private final Map<ManagedObjectReference, Map<String, Object>> objects = new LinkedHashMap<ManagedObjectReference, Map<String, Object>>();
	private final ServiceContent content = new ServiceContent();
	private final List<PerfCounterInfo> counters = new ArrayList<PerfCounterInfo>();
	private final Map<ManagedObjectReference, Map<Integer, Long>> metricBases = new HashMap<ManagedObjectReference, Map<Integer, Long>>();
	private final Map<ManagedObjectReference, List<TaskInfo>> tasks = new HashMap<ManagedObjectReference, List<TaskInfo>>();
	private final Map<ManagedObjectReference, List<Event>> events = new HashMap<ManagedObjectReference, List<Event>>();
	private final Map<ManagedObjectReference, List<?>> collectors = new HashMap<ManagedObjectReference, List<?>>();
	private int collectorCount = 0;
	private final DatatypeFactory datatypeFactory;

	public VcenterStandInInventory(String userName, String password) {
		this.userName = userName;
		this.password = password;
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
		build();
	}

	private static ManagedObjectReference mor(String type, String value) {
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(type);
		mor.setValue(value);
		return mor;
	}

	private Map<String, Object> add(ManagedObjectReference mor, String name, ManagedObjectReference parent) {
		Map<String, Object> props = new LinkedHashMap<String, Object>();
		props.put("name", name);
		if (parent != null) {
			props.put("parent", parent);
		}
		props.put("overallStatus", ManagedEntityStatus.GREEN);
		objects.put(mor, props);
		return props;
	}

	private XMLGregorianCalendar daysAgo(int days) {
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.add(Calendar.DAY_OF_YEAR, -days);
		cal.set(Calendar.MILLISECOND, 0);
		return datatypeFactory.newXMLGregorianCalendar(cal);
	}

	private void build() {
		ManagedObjectReference root = mor("Folder", "group-d1");
		ManagedObjectReference dc = mor("Datacenter", "datacenter-2");
		ManagedObjectReference vmFolder = mor("Folder", "group-v3");
		ManagedObjectReference hostFolder = mor("Folder", "group-h4");
		ManagedObjectReference desktops = mor("Folder", "group-v5");
		ManagedObjectReference cluster = mor("ClusterComputeResource", "domain-c7");
		ManagedObjectReference rootPool = mor("ResourcePool", "resgroup-8");
		ManagedObjectReference poolA = mor("ResourcePool", "resgroup-30");
		ManagedObjectReference host = mor("HostSystem", "host-9");
		ManagedObjectReference ds = mor("Datastore", "datastore-10");
		ManagedObjectReference web01 = mor("VirtualMachine", "vm-20");
		ManagedObjectReference db01 = mor("VirtualMachine", "vm-21");
		ManagedObjectReference desk01 = mor("VirtualMachine", "vm-22");

		content.setRootFolder(root);
		content.setPropertyCollector(mor("PropertyCollector", "propertyCollector"));
		content.setSessionManager(mor("SessionManager", "SessionManager"));
		content.setSearchIndex(mor("SearchIndex", "SearchIndex"));
		content.setPerfManager(mor("PerformanceManager", "PerfMgr"));
		content.setTaskManager(mor("TaskManager", "TaskManager"));
		// Only these service references are filled in, so the other ServiceContent fields, such as
		// viewManager, stay null. A real vCenter's service content sets them.
		content.setEventManager(mor("EventManager", "EventManager"));

		add(root, "Datacenters", null).put("childEntity", Arrays.asList(dc));
		Map<String, Object> dcProps = add(dc, "DC1", root);
		dcProps.put("vmFolder", vmFolder);
		dcProps.put("hostFolder", hostFolder);
		dcProps.put("datastore", Arrays.asList(ds));
		add(vmFolder, "vm", dc).put("childEntity", Arrays.asList(web01, desktops));
		add(desktops, "Desktops", vmFolder).put("childEntity", Arrays.asList(db01, desk01));
		add(hostFolder, "host", dc).put("childEntity", Arrays.asList(cluster));
		Map<String, Object> clusterProps = add(cluster, "Cluster1", hostFolder);
		clusterProps.put("host", Arrays.asList(host));
		clusterProps.put("resourcePool", rootPool);
		Map<String, Object> rootPoolProps = add(rootPool, "Resources", cluster);
		rootPoolProps.put("resourcePool", Arrays.asList(poolA));
		rootPoolProps.put("vm", Arrays.asList(web01));
		Map<String, Object> poolAProps = add(poolA, "Pool A", rootPool);
		poolAProps.put("resourcePool", new ArrayList<ManagedObjectReference>());
		poolAProps.put("vm", Arrays.asList(db01, desk01));

		Map<String, Object> hostProps = add(host, "esx01.lab.local", cluster);
		HostHardwareInfo hw = new HostHardwareInfo();
		hw.setMemorySize(68719476736L);
		HostCpuInfo cpu = new HostCpuInfo();
		cpu.setNumCpuPackages(2);
		cpu.setNumCpuCores(16);
		cpu.setHz(2600000000L);
		hw.setCpuInfo(cpu);
		HostSystemInfo sys = new HostSystemInfo();
		sys.setVendor("Dell Inc.");
		sys.setModel("PowerEdge R640");
		sys.setUuid(HOST_UUID);
		hw.setSystemInfo(sys);
		for (int i = 0; i < 2; i++) {
			HostCpuPackage pkg = new HostCpuPackage();
			pkg.setDescription("Intel(R) Xeon(R) Gold 6126 CPU @ 2.60GHz");
			hw.getCpuPkg().add(pkg);
		}
		hostProps.put("hardware", hw);
		hostProps.put("vm", Arrays.asList(web01, db01, desk01));
		hostProps.put("datastore", Arrays.asList(ds));

		Map<String, Object> dsProps = add(ds, "datastore1", dc);
		dsProps.put("summary.name", "datastore1");
		dsProps.put("summary.accessible", Boolean.TRUE);
		dsProps.put("summary.capacity", 1099511627776L);
		dsProps.put("summary.freeSpace", 659706976665L);
		dsProps.put("summary.multipleHostAccess", Boolean.FALSE);
		dsProps.put("summary.type", "VMFS");
		dsProps.put("summary.url", "ds:///vmfs/volumes/5f3a9c1e-8a1b2c3d-4e5f-001122334455/");
		VmfsDatastoreInfo dsInfo = new VmfsDatastoreInfo();
		HostVmfsVolume vmfs = new HostVmfsVolume();
		HostScsiDiskPartition extent = new HostScsiDiskPartition();
		extent.setDiskName("naa.6000c29d1a2b3c4d5e6f708192a3b4c5");
		vmfs.getExtent().add(extent);
		dsInfo.setVmfs(vmfs);
		dsProps.put("info", dsInfo);

		addVm(web01, "web01", vmFolder, rootPool, WEB01_UUID, "web01.lab.local", "192.168.10.21", true, 4096, 2, 2,
				41943040L, host, ds, 3);
		addVm(db01, "db01", desktops, poolA, DB01_UUID, "db01.lab.local.", "192.168.10.22", true, 8192, 4, 2,
				104857600L, host, ds, 5);
		addVm(desk01, "desk01", desktops, poolA, DESK01_UUID, null, null, false, 2048, 1, 1, 31457280L, host, ds,
				-1);

		addTask(web01, "web01", "VirtualMachine.powerOn", 3);
		addTask(db01, "db01", "VirtualMachine.powerOn", 5);
		addTask(desk01, "desk01", "VirtualMachine.powerOn", 4);
		addTask(desk01, "desk01", "VirtualMachine.shutdownGuest", 2);

		String[][] counterDefs = {
				{"cpu", "usage", "AVERAGE", "percent"}, {"cpu", "usagemhz", "AVERAGE", "megaHertz"},
				{"cpu", "ready", "SUMMATION", "millisecond"}, {"rescpu", "maxLimited5", "LATEST", "percent"},
				{"mem", "usage", "AVERAGE", "percent"}, {"mem", "consumed", "AVERAGE", "kiloBytes"},
				{"mem", "swapused", "AVERAGE", "kiloBytes"}, {"mem", "swapped", "AVERAGE", "kiloBytes"},
				{"mem", "swapinRate", "AVERAGE", "kiloBytesPerSecond"},
				{"mem", "swapoutRate", "AVERAGE", "kiloBytesPerSecond"}, {"mem", "vmmemctl", "AVERAGE", "kiloBytes"},
				{"disk", "usage", "AVERAGE", "kiloBytesPerSecond"}, {"disk", "numberRead", "SUMMATION", "number"},
				{"disk", "numberWrite", "SUMMATION", "number"}, {"disk", "maxTotalLatency", "LATEST", "millisecond"},
				{"net", "usage", "AVERAGE", "kiloBytesPerSecond"}, {"net", "packetsRx", "SUMMATION", "number"},
				{"net", "packetsTx", "SUMMATION", "number"}};
		for (int i = 0; i < counterDefs.length; i++) {
			PerfCounterInfo info = new PerfCounterInfo();
			info.setKey(i + 1);
			info.setGroupInfo(description(counterDefs[i][0]));
			info.setNameInfo(description(counterDefs[i][1]));
			info.setRollupType(PerfSummaryType.valueOf(counterDefs[i][2]));
			info.setUnitInfo(description(counterDefs[i][3]));
			counters.add(info);
		}
		add(content.getPerfManager(), "PerfMgr", null).put("perfCounter", counters);

		// host: cpu.usage 23.5 %, rescpu 12 %, mem.usage 48.1 %, disk 850 KBps, 3 ms latency, ...
		setBases(host, new long[] {1, 2350, 4, 1200, 5, 4810, 12, 850, 15, 3, 16, 420, 17, 15000, 18, 12000, 13, 3000,
				14, 2500, 7, 0, 9, 0, 10, 0, 11, 0, 3, 150});
		setBases(web01, new long[] {1, 1800, 3, 40, 8, 0, 12, 120});
		setBases(db01, new long[] {1, 3100, 3, 65, 8, 1024, 12, 540});
	}

	private void addVm(ManagedObjectReference vm, String name, ManagedObjectReference folder,
			ManagedObjectReference pool, String uuid, String hostName, String ip, boolean on, int memoryMb, int numCpu,
			int coresPerSocket, long diskKb, ManagedObjectReference host, ManagedObjectReference ds, int bootDaysAgo) {
		Map<String, Object> props = add(vm, name, folder);
		props.put("resourcePool", pool);
		props.put("summary.config.uuid", uuid);
		if (hostName != null) {
			props.put("guest.hostName", hostName);
		}
		if (ip != null) {
			props.put("guest.ipAddress", ip);
		}
		props.put("config.template", Boolean.FALSE);
		VirtualDisk disk = new VirtualDisk();
		disk.setUnitNumber(0);
		disk.setCapacityInKB(diskKb);
		VirtualDeviceFileBackingInfo backing = new VirtualDeviceFileBackingInfo();
		backing.setFileName("[datastore1] " + name + "/" + name + ".vmdk");
		backing.setDatastore(ds);
		disk.setBacking(backing);
		props.put("config.hardware.device", new ArrayList<VirtualDevice>(Arrays.asList(disk)));
		props.put("runtime.host", host);
		if (bootDaysAgo >= 0) {
			props.put("runtime.bootTime", daysAgo(bootDaysAgo));
		}
		props.put("runtime.powerState", on ? VirtualMachinePowerState.POWERED_ON : VirtualMachinePowerState.POWERED_OFF);
		props.put("config.hardware.memoryMB", memoryMb);
		props.put("config.hardware.numCPU", numCpu);
		props.put("config.hardware.numCoresPerSocket", coresPerSocket);
		props.put("resourceConfig.cpuAllocation.reservation", 0L);
		if (on) {
			props.put("runtime.maxCpuUsage", numCpu * 2600);
			props.put("runtime.maxMemoryUsage", memoryMb);
		}
		props.put("summary.config.memorySizeMB", memoryMb);
		props.put("summary.config.memoryReservation", memoryMb / 4);

		VmCreatedEvent created = new VmCreatedEvent();
		created.setCreatedTime(daysAgo(30));
		events.put(vm, new ArrayList<Event>(Arrays.asList((Event) created)));
	}

	private void addTask(ManagedObjectReference vm, String name, String descriptionId, int daysAgo) {
		TaskInfo task = new TaskInfo();
		task.setDescriptionId(descriptionId);
		task.setEntityName(name);
		task.setState(TaskInfoState.SUCCESS);
		task.setStartTime(daysAgo(daysAgo));
		task.setCompleteTime(daysAgo(daysAgo));
		List<TaskInfo> list = tasks.get(vm);
		if (list == null) {
			list = new ArrayList<TaskInfo>();
			tasks.put(vm, list);
		}
		list.add(task);
	}

	private static ElementDescription description(String key) {
		ElementDescription description = new ElementDescription();
		description.setKey(key);
		return description;
	}

	private void setBases(ManagedObjectReference entity, long[] counterBasePairs) {
		Map<Integer, Long> bases = new HashMap<Integer, Long>();
		for (int i = 0; i < counterBasePairs.length; i += 2) {
			bases.put((int) counterBasePairs[i], counterBasePairs[i + 1]);
		}
		metricBases.put(entity, bases);
	}

	private static boolean typeMatches(String objectType, String specType) {
		for (String type = objectType; type != null; type = SUPER_TYPES.get(type)) {
			if (type.equals(specType)) {
				return true;
			}
		}
		return false;
	}

	private RuntimeFaultFaultMsg notFound(ManagedObjectReference mor) {
		return new RuntimeFaultFaultMsg("The object " + mor + " has already been deleted or has not been completely created");
	}

	private void checkIs(ManagedObjectReference _this, ManagedObjectReference expected) throws RuntimeFaultFaultMsg {
		if (!expected.equals(_this)) {
			throw notFound(_this);
		}
	}

	public ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		checkIs(_this, mor("ServiceInstance", "ServiceInstance"));
		return content;
	}

	public void login(ManagedObjectReference _this, String userName, String password, String locale)
			throws InvalidLoginFaultMsg, RuntimeFaultFaultMsg {
		checkIs(_this, content.getSessionManager());
		if (!this.userName.equals(userName) || !this.password.equals(password)) {
			throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password.");
		}
	}

	/**
	 * Only checks the reference, because this stub keeps no session state: every other call
	 * answers without a prior login. vCenter, by contrast, rejects calls from a session that has
	 * not logged in.
	 */
	public void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		checkIs(_this, content.getSessionManager());
	}

	public List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		checkIs(_this, content.getPropertyCollector());
		List<ObjectContent> result = new ArrayList<ObjectContent>();
		for (PropertyFilterSpec spec : specSet) {
			Map<String, TraversalSpec> named = new HashMap<String, TraversalSpec>();
			for (ObjectSpec os : spec.getObjectSet()) {
				collectNamed(os.getSelectSet(), named);
			}
			Set<ManagedObjectReference> found = new LinkedHashSet<ManagedObjectReference>();
			for (ObjectSpec os : spec.getObjectSet()) {
				if (!objects.containsKey(os.getObj())) {
					throw notFound(os.getObj());
				}
				if (!Boolean.TRUE.equals(os.getSkip())) {
					found.add(os.getObj());
				}
				traverse(os.getObj(), os.getSelectSet(), named, found, new HashSet<String>());
			}
			for (ManagedObjectReference mor : found) {
				ObjectContent oc = contentOf(mor, spec.getPropSet());
				if (oc != null) {
					result.add(oc);
				}
			}
		}
		return result;
	}

	private void collectNamed(List<SelectionSpec> selectSet, Map<String, TraversalSpec> named) {
		for (SelectionSpec ss : selectSet) {
			if (ss instanceof TraversalSpec) {
				TraversalSpec ts = (TraversalSpec) ss;
				if (ts.getName() != null && !named.containsKey(ts.getName())) {
					named.put(ts.getName(), ts);
					collectNamed(ts.getSelectSet(), named);
				} else if (ts.getName() == null) {
					collectNamed(ts.getSelectSet(), named);
				}
			}
		}
	}

	/**
	 * Follows each traversal spec whose type fits the object along its path; a spec given by name
	 * only is looked up among the named ones. Each (object, spec) pair is followed once.
	 */
	private void traverse(ManagedObjectReference from, List<SelectionSpec> selectSet, Map<String, TraversalSpec> named,
			Set<ManagedObjectReference> found, Set<String> followed) throws InvalidPropertyFaultMsg {
		for (SelectionSpec ss : selectSet) {
			TraversalSpec ts = (ss instanceof TraversalSpec) ? (TraversalSpec) ss : named.get(ss.getName());
			if (ts == null) {
				throw new InvalidPropertyFaultMsg("Unknown selection spec: " + ss.getName());
			}
			if (!typeMatches(from.getType(), ts.getType())
					|| !followed.add(from.getValue() + "/" + System.identityHashCode(ts))) {
				continue;
			}
			Object target = objects.get(from).get(ts.getPath());
			List<?> targets = (target instanceof List) ? (List<?>) target
					: (target != null ? Arrays.asList(target) : new ArrayList<Object>());
			for (Object t : targets) {
				ManagedObjectReference next = (ManagedObjectReference) t;
				if (!Boolean.TRUE.equals(ts.getSkip())) {
					found.add(next);
				}
				traverse(next, ts.getSelectSet(), named, found, followed);
			}
		}
	}

	private ObjectContent contentOf(ManagedObjectReference mor, List<PropertySpec> propSpecs) {
		Map<String, Object> props = objects.get(mor);
		ObjectContent oc = null;
		for (PropertySpec ps : propSpecs) {
			if (!typeMatches(mor.getType(), ps.getType())) {
				continue;
			}
			if (oc == null) {
				oc = new ObjectContent();
				oc.setObj(mor);
			}
			Collection<String> paths = Boolean.TRUE.equals(ps.getAll()) ? props.keySet() : ps.getPathSet();
			for (String path : paths) {
				// A path that is unset or not defined for the type is left out silently here.
				// vCenter also omits unset properties, but throws InvalidProperty for a path the
				// type does not define.
				if (props.get(path) != null) {
					DynamicProperty dp = new DynamicProperty();
					dp.setName(path);
					dp.setVal(props.get(path));
					oc.getPropSet().add(dp);
				}
			}
		}
		return oc;
	}

	public ManagedObjectReference findByUuid(ManagedObjectReference _this, ManagedObjectReference datacenter,
			String uuid, Boolean vmSearch, Boolean instanceUuid) throws RuntimeFaultFaultMsg {
		checkIs(_this, content.getSearchIndex());
		// The datacenter and instanceUuid arguments are ignored: VMs are matched only on
		// summary.config.uuid and hosts on their hardware UUID, case-insensitively. vCenter limits
		// the search to the given datacenter and matches the instance UUID when instanceUuid is
		// true.
		boolean vms = Boolean.TRUE.equals(vmSearch);
		for (Map.Entry<ManagedObjectReference, Map<String, Object>> entry : objects.entrySet()) {
			String objectUuid = null;
			if (vms && entry.getKey().getType().equals("VirtualMachine")) {
				objectUuid = (String) entry.getValue().get("summary.config.uuid");
			} else if (!vms && entry.getKey().getType().equals("HostSystem")) {
				objectUuid = ((HostHardwareInfo) entry.getValue().get("hardware")).getSystemInfo().getUuid();
			}
			if (objectUuid != null && objectUuid.equalsIgnoreCase(uuid)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Samples fall on whole multiples of the interval (20 s when none is asked for), after the
	 * start and up to the end; without a start the last 12 are given. A powered-off VM has no
	 * samples; each counter the entity has a base for gives one series over all instances.
	 */
	public List<PerfEntityMetricBase> queryPerf(ManagedObjectReference _this, List<PerfQuerySpec> querySpec)
			throws RuntimeFaultFaultMsg {
		checkIs(_this, content.getPerfManager());
		List<PerfEntityMetricBase> result = new ArrayList<PerfEntityMetricBase>();
		for (PerfQuerySpec pqs : querySpec) {
			if (!objects.containsKey(pqs.getEntity())) {
				throw notFound(pqs.getEntity());
			}
			// The spec's maxSample and format are ignored, and values are computed from the bases
			// instead of measured. vCenter caps the number of samples at maxSample.
			long interval = (pqs.getIntervalId() != null) ? pqs.getIntervalId() : 20;
			long end = (pqs.getEndTime() != null) ? pqs.getEndTime().toGregorianCalendar().getTimeInMillis() / 1000
					: System.currentTimeMillis() / 1000;
			long start = (pqs.getStartTime() != null)
					? pqs.getStartTime().toGregorianCalendar().getTimeInMillis() / 1000 : end - 12 * interval;
			PerfEntityMetric metric = new PerfEntityMetric();
			metric.setEntity(pqs.getEntity());
			result.add(metric);
			if (VirtualMachinePowerState.POWERED_OFF.equals(objects.get(pqs.getEntity()).get("runtime.powerState"))) {
				continue;
			}
			List<Long> sampleTimes = new ArrayList<Long>();
			for (long t = (start / interval + 1) * interval; t <= end; t += interval) {
				sampleTimes.add(t);
				PerfSampleInfo info = new PerfSampleInfo();
				GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				cal.setTimeInMillis(t * 1000);
				info.setTimestamp(datatypeFactory.newXMLGregorianCalendar(cal));
				metric.getSampleInfo().add(info);
			}
			Map<Integer, Long> bases = metricBases.get(pqs.getEntity());
			for (PerfMetricId id : pqs.getMetricId()) {
				Long base = (bases != null) ? bases.get(id.getCounterId()) : null;
				if (base == null) {
					continue;
				}
				PerfMetricIntSeries series = new PerfMetricIntSeries();
				PerfMetricId seriesId = new PerfMetricId();
				seriesId.setCounterId(id.getCounterId());
				// The instance asked for is ignored, so each counter yields exactly one series
				// under the empty instance. vCenter returns a series per instance when "*" or a
				// named instance is requested.
				seriesId.setInstance("");
				series.setId(seriesId);
				for (Long t : sampleTimes) {
					series.getValue().add(base + ((t / interval) % 4) * Math.max(1, base / 20));
				}
				metric.getValue().add(series);
			}
		}
		return result;
	}

	private ManagedObjectReference newCollector(String type, List<?> items) {
		ManagedObjectReference collector = mor(type, "session[stand-in]" + (++collectorCount));
		collectors.put(collector, items);
		return collector;
	}

	private boolean inTime(XMLGregorianCalendar time, XMLGregorianCalendar begin, XMLGregorianCalendar end) {
		long t = time.toGregorianCalendar().getTimeInMillis();
		return (begin == null || t >= begin.toGregorianCalendar().getTimeInMillis())
				&& (end == null || t <= end.toGregorianCalendar().getTimeInMillis());
	}

	public ManagedObjectReference createCollectorForTasks(ManagedObjectReference _this, TaskFilterSpec filter)
			throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		checkIs(_this, content.getTaskManager());
		List<TaskInfo> selected = new ArrayList<TaskInfo>();
		for (Map.Entry<ManagedObjectReference, List<TaskInfo>> entry : tasks.entrySet()) {
			// Only tasks stored under exactly the filter's entity count, since the filter's
			// recursion setting is ignored; vCenter can include tasks of child entities. The time
			// range is always tested against completeTime, whatever time type the filter names.
			if (filter.getEntity() != null && !filter.getEntity().getEntity().equals(entry.getKey())) {
				continue;
			}
			for (TaskInfo task : entry.getValue()) {
				if ((filter.getState().isEmpty() || filter.getState().contains(task.getState()))
						&& (filter.getTime() == null || inTime(task.getCompleteTime(), filter.getTime().getBeginTime(),
								filter.getTime().getEndTime()))) {
					selected.add(task);
				}
			}
		}
		return newCollector("TaskHistoryCollector", selected);
	}

	public List<TaskInfo> readNextTasks(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg {
		return readNext(_this, maxCount);
	}

	public ManagedObjectReference createCollectorForEvents(ManagedObjectReference _this, EventFilterSpec filter)
			throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		checkIs(_this, content.getEventManager());
		List<Event> selected = new ArrayList<Event>();
		for (Map.Entry<ManagedObjectReference, List<Event>> entry : events.entrySet()) {
			if (filter.getEntity() != null && !filter.getEntity().getEntity().equals(entry.getKey())) {
				continue;
			}
			for (Event event : entry.getValue()) {
				// Of the filter, only the entity, the event type names and the time range are
				// used. Fields such as category, userName or maxCount are ignored here, and the
				// entity must match exactly whatever its recursion setting, unlike vCenter.
				if ((filter.getType().isEmpty() || filter.getType().contains(event.getClass().getSimpleName()))
						&& (filter.getTime() == null || inTime(event.getCreatedTime(), filter.getTime().getBeginTime(),
								filter.getTime().getEndTime()))) {
					selected.add(event);
				}
			}
		}
		return newCollector("EventHistoryCollector", selected);
	}

	public List<Event> readNextEvents(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg {
		return readNext(_this, maxCount);
	}

	/**
	 * Takes the next page off the collector's list.
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T> readNext(ManagedObjectReference collector, int maxCount) throws RuntimeFaultFaultMsg {
		List<T> items = (List<T>) collectors.get(collector);
		if (items == null) {
			throw notFound(collector);
		}
		List<T> page = new ArrayList<T>(items.subList(0, Math.min(maxCount, items.size())));
		items.subList(0, page.size()).clear();
		return page;
	}

	public void destroyCollector(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		if (collectors.remove(_this) == null) {
			throw notFound(_this);
		}
	}
}
