/*
 * Reads inventory and performance statistics from a Nutanix Prism connection and turns them into
 * the backend's generic Datastore, Host, VirtualDisk, VirtualMachine and VirtualMetric objects,
 * handing each to a listener as an event. Connections come from the inherited getConnection, and
 * this class builds and destroys them through the createConnection and closeConnection overrides.
 * For VM import, hosts, virtual disks and containers are first read in full into UUID maps.
 * Per-call loading caches then convert each entry on first use, so a VM's host and disks, and each
 * disk's datastore, are built lazily and reused. Metric queries turn requested types into Nutanix
 * stat names, batch them, query each object and convert the returned sample series into
 * timestamped, unit-converted metrics.
 */
package com.bellator.identity.imanager.backend.dao.vms.nutanix;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.NutanixConnection;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Container;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.ContainerEntityCollection;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.HostEntityCollection;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.StatsResponse;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.StatsSpecificResponse;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualDiskEntityCollection;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualMachineEntityCollection;
import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.VirtualDisk;
import com.bellator.identity.common.data.VirtualMachineGroupType;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VirtualManagementSystemType;
import com.bellator.identity.common.data.VmType;
import com.bellator.identity.imanager.backend.dao.vms.AbstractVirtualManagementSystemDataDaoImpl;
import com.bellator.identity.imanager.backend.dao.vms.AbstractVirtualObject;
import com.bellator.identity.imanager.backend.dao.vms.Host;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMachine;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataEvent;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataListener;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMetric;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMetricSampleInterval;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMetricType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Only VM, datastore and metric reads are implemented, and the cluster, datacenter, VM-group and
 * single-VM lookups throw UnsupportedOperationException, so callers must avoid them for this
 * system type.
 */
public class NutanixVirtualManagementSystemDataDaoImpl extends AbstractVirtualManagementSystemDataDaoImpl<NutanixVirtualManagementSystemDataConnection> 
{
    //Maximum number of metrics requested in a single stat query
    private static final int NUTANIX_STAT_QUERY_LIMIT = 5;
    /**
     * Two-way mapping between generic metric types and Nutanix stat names. The forward direction
     * builds the stat names for a request, and the inverse turns the metric name in each response
     * back into a type. Types absent here are dropped with a warning when a request is built.
     * Because it is a BiMap, every stat name must stay unique, or class initialization fails.
     */
    private static final BiMap<VirtualMetricType, String> TYPE_METRIC_MAP = new ImmutableBiMap.Builder<VirtualMetricType, String>().put(VirtualMetricType.CPU_AVERAGE_USAGE_PERCENT, "hypervisor_cpu_usage_ppm").put(VirtualMetricType.MEMORY_AVERAGE_USAGE_PERCENT, "hypervisor_memory_usage_ppm").put(VirtualMetricType.DISK_AVERAGE_IO_KBS, "hypervisor_io_bandwidth_kBps").put(VirtualMetricType.DISK_MAX_LATENCY_MS, "hypervisor_avg_io_latency_usecs").put(VirtualMetricType.DISK_READ_COUNT, "hypervisor_num_read_iops").put(VirtualMetricType.DISK_WRITE_COUNT, "hypervisor_num_write_iops").build();
    
    /**
     * Nutanix reports usage in parts per million, and dividing by 10000 gives a percent. For
     * example, 250000 ppm becomes 25.0.
     */
    private static final Function<Number, Number> PPM_TO_PERCENT_FUNCTION = new Function<Number, Number>() {

        @Override
        public Number apply(Number value) {            
            // A null sample passes through as null rather than failing.
            return value != null ? value.doubleValue() / 10000.0 : null;
        }
    
    };
    
    /**
     * Converts microsecond latencies to milliseconds. For example, 1500 usecs becomes 1.5 ms. A
     * null value stays null.
     */
    private static final Function<Number, Number> USEC_TO_MS_FUNCTION = new Function<Number, Number>() {

        @Override
        public Number apply(Number value) {            
            return value != null ? value.doubleValue() / 1000.0 : null;
        }
    
    };    
    
    /**
     * Keyed by Nutanix stat name, not by type, because toVirtualMetrics only has the response's
     * metric name. Stats with no entry keep their raw value. Keys are read from TYPE_METRIC_MAP,
     * so that field must stay declared above this one: static fields initialize in order, and a
     * null key would make the builder throw.
     */
    private static final ImmutableMap<String, Function<Number, Number>> METRIC_CONVERSION_FUNCTION_MAP = new ImmutableMap.Builder<String, Function<Number, Number>>()
            .put(TYPE_METRIC_MAP.get(VirtualMetricType.CPU_AVERAGE_USAGE_PERCENT), PPM_TO_PERCENT_FUNCTION)
            .put(TYPE_METRIC_MAP.get(VirtualMetricType.MEMORY_AVERAGE_USAGE_PERCENT), PPM_TO_PERCENT_FUNCTION)
            .put(TYPE_METRIC_MAP.get(VirtualMetricType.DISK_MAX_LATENCY_MS), USEC_TO_MS_FUNCTION)
            .build();            
        
    /**
     * Declares which system type this DAO serves, so the base class can match it to a configured
     * VMS.
     */
    @Override
    public VirtualManagementSystemType getExpectedVirtualManagementSystemType()
    {
        return VirtualManagementSystemType.NUTANIX_PRISM;
    }          
    
    /**
     * Maps a Nutanix container to a Datastore and returns null for a null container. The datastore
     * cache depends on that null return to report an unknown UUID.
     */
    private Datastore toDatastore(Container container)
    {
        Datastore ds = null;
        
        if(container != null)
        {
            ds = new Datastore();
            ds.setName(container.getName());            
            // The advertised capacity is preferred, and the maximum capacity is used only when no
            // advertised value is set.
            ds.setCapacity(container.getAdvertisedCapacity() != null ? container.getAdvertisedCapacity() : container.getMaxCapacity());
            ds.setType("NUTANIX");
        }
        
        return ds;
    }
    
    /**
     * Builds a generic Host from a Nutanix host and returns null for null input. The host cache
     * relies on that null to flag a missing UUID.
     */
    private Host toHost(com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Host nHost)
    {
        Host host = null;
        
        if(nHost != null)
        {
            host = new Host();
            host.setId(nHost.getUuid());
            host.setName(nHost.getName());
            // Hz are converted to MHz by integer division, so the result is truncated. For
            // example, 2_400_000_000 Hz gives 2400.
            host.setCpuSpeedMhz(nHost.getCpuFrequencyInHz() / 1_000_000);
            // Bytes are converted to kilobytes. For example, 68_719_476_736 bytes gives 67_108_864
            // KB.
            host.setMemorySizeKb(nHost.getMemoryCapacityInBytes() / 1024);
            host.setNumberCpuCores(nHost.getNumCpuCores());
            host.setNumberCpuSockets(nHost.getNumCpuSockets());
        }
        
        return host;
    }
    
    /**
     * Converts a Nutanix virtual disk and resolves its container through the shared datastore
     * cache, so each container becomes a Datastore only once per import. Returns null for null
     * input.
     */
    private VirtualDisk toVirtualDisk(com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualDisk nVd, final LoadingCache<String, Datastore> datastoreCache)
    {
        VirtualDisk vd = null;
        
        if(nVd != null)
        {
            vd = new VirtualDisk();
            
            // The capacity is set only when known, so a disk with no reported size keeps the
            // VirtualDisk default.
            if(nVd.getDiskCapacityInBytes() != null)
            {
                vd.setCapacity(nVd.getDiskCapacityInBytes());                
            }
            
            vd.setFilenameOnDatastore(nVd.getNutanixNFSFilePath());            
            
            if(nVd.getContainerUuid() != null)
            {
                // A Guava loader that returns null makes getUnchecked throw
                // InvalidCacheLoadException. That happens when the container UUID is absent from
                // the container map, and here it only costs the disk its datastore, with a
                // warning.
                try
                {
                    vd.setDatastore(datastoreCache.getUnchecked(nVd.getContainerUuid()));
                }catch(CacheLoader.InvalidCacheLoadException e)
                {
                    warn("Datastore {} could not be found processing virtual disk {}", new Object [] {nVd.getContainerUuid(), vd}); 
                }
            }
        }
        
        return vd;
    }
    
    /**
     * Builds a VirtualMachine from a Nutanix VM, pulling its host and disks from the per-import
     * caches. VMs on the same host therefore share one Host instance. Fields whose source value is
     * missing keep their defaults rather than causing an error.
     */
    private VirtualMachine toVm(com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualMachine nVm, LoadingCache<String, Host> hostCache, LoadingCache<String, VirtualDisk> vdCache)
    {
        VirtualMachine vm = new VirtualMachine();
        vm.setName(nVm.getVmName());
        vm.setId(nVm.getUuid());
        // The VM is modelled as numVCpus CPUs of one core each.
        vm.setCpuCoreCount(1);
        vm.setNumCpu(nVm.getNumVCpus());
        
        if(nVm.getHostUuid() != null)
        {
            // An unknown host UUID leaves the VM without a current host, and only a warning is
            // logged. The CPU model and speed below are then skipped as well.
            try
            {
                vm.setCurrentHost(hostCache.getUnchecked(nVm.getHostUuid()));
            }catch(CacheLoader.InvalidCacheLoadException e)
            {
                warn("Host {} could not be found processing vm {}", new Object [] {nVm.getHostUuid(), nVm}); 
            }
        }
        
        if(vm.getCurrentHost() != null)
        {
            // The VM inherits the CPU model and speed of the host it runs on.
            vm.setCpuModel(vm.getCurrentHost().getCpuModel());
            // Narrowed to int, so a speed beyond the int range would wrap.
            vm.setCpuSpeedMhz((int)vm.getCurrentHost().getCpuSpeedMhz());
        }
        
        try
        {
            // Only the first reported address is kept. An unparseable value logs a warning and
            // leaves the address unset without aborting the VM.
            if(nVm.getIpAddresses() != null && nVm.getIpAddresses().size() > 0)
            {
                vm.setIpAddress(InetAddress.getByName(nVm.getIpAddresses().get(0)));
            }            
        }catch(UnknownHostException e)
        {
            warn("Failed to set IP address " + nVm.getIpAddresses());
        }
        
        if(StringUtils.isNotEmpty(nVm.getHypervisorType()))
        {
            // Every non-empty hypervisor type ends up as AHV, and values other than the two listed
            // also log a warning. An empty or null type leaves the type unset.
            switch(nVm.getHypervisorType())
            {
                case "kKvm":
                case "kVMware":
                    vm.setType(VmType.AHV);
                    break;
                default:
                    warn("Unexpected hypervisor type: " + nVm.getHypervisorType() + ", defaulting to " + VmType.AHV);
                    vm.setType(VmType.AHV);
            }
        }
        
        // Only the exact string "on" marks the VM as powered on. Any other state leaves the
        // default.
        if(StringUtils.isNotEmpty(nVm.getPowerState()) && nVm.getPowerState().equals("on"))
        {
            vm.setPoweredOn(true);
        }
        
        if(nVm.getVdiskFilePaths() != null)
        {
            if(this.isTraceEnabled())
                trace("Processing " + nVm.getVdiskFilePaths().size() + " virtual disks");
            
            // Sized to the number of file paths, but disks are looked up by UUID. The file-path
            // and UUID lists are assumed to be parallel, with index i referring to the same disk
            // in both.
            vm.setDisks(new ArrayList<>(nVm.getVdiskFilePaths().size()));
            VirtualDisk vd=null;
            
            for(int i = 0; i < nVm.getVdiskFilePaths().size(); i++)
            {
                if(this.isTraceEnabled())
                    trace("Processing virtual disk with uuid " + nVm.getNutanixVirtualDiskUuids().get(i));

                try
                {
                    // The disk comes from the shared cache, so the same VirtualDisk object is
                    // returned for a UUID each time it is requested. Its index is set from this
                    // VM's position.
                    vd = vdCache.getUnchecked(nVm.getNutanixVirtualDiskUuids().get(i));
                    
                    if(vd != null)
                    {
                        vd.setIndex(i); 
                        vm.getDisks().add(vd);
                    }                    
                }catch(CacheLoader.InvalidCacheLoadException e)
                {
                    warn("Disk {} could not be found processing VM {}", new Object [] {nVm.getNutanixVirtualDiskUuids().get(i), nVm});
                }
            }  
        }
        
        if(nVm.getMemoryCapacityInBytes() != null)
        {
            // Bytes are converted to MB and truncated to int. For example, 4_294_967_296 bytes
            // gives 4096 MB.
            vm.setMemoryMb((int) (nVm.getMemoryCapacityInBytes()/(1024*1024)));
        }
        
        if(this.isTraceEnabled())
            trace("Converted nutanix VM " + nVm + " to " + vm);
        
        return vm;
    }
    
    /**
     * Wraps a converted object in an event whose source is this DAO and delivers it to the
     * listener straight away, so objects are streamed rather than collected.
     */
    private void fireObjRead(Object obj, VirtualManagementSystemDataListener listener)
    {
        VirtualManagementSystemDataEvent evt = new VirtualManagementSystemDataEvent(this);
        evt.setDataObject(obj);   
        listener.objectRead(evt);
    }
    
    /**
     * Reads every container into a map keyed by container UUID. The map is presized to the
     * reported count, and a duplicate UUID keeps the last entry. The method returns null when the
     * connection returns no collection.
     */
    private Map<String, Container>getContainerMap(NutanixVirtualManagementSystemDataConnection conn) throws IOException
    {
        if(isTraceEnabled())
            trace("Getting container map");
        
        Map<String, Container> containerMap = null;
        ContainerEntityCollection cec = conn.getConnection().getContainers();
        
        if(cec != null)
        {
            containerMap = new HashMap<>(cec.getMetadata().getCount());
            
            for(Container container : cec.getEntities())
            {
                if(isTraceEnabled())
                    trace("Read container with UUID " + container.getContainerUuid());
                
                containerMap.put(container.getContainerUuid(), container);
            }
        }
                        
        return containerMap;
    }
    
    /**
     * Reads every Nutanix host into a map keyed by host UUID. It follows the same sizing,
     * duplicate and null rules as the container map.
     */
    private Map<String, com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Host>getHostMap(NutanixVirtualManagementSystemDataConnection conn) throws IOException
    {
        if(isTraceEnabled())
            trace("Getting host map");
                
        Map<String, com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Host> hostMap = null;
        HostEntityCollection hec = conn.getConnection().getHosts();
        
        if(hec != null)
        {
            hostMap = new HashMap<>(hec.getMetadata().getCount());
            
            for(com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Host host : hec.getEntities())
            {
                if(this.isTraceEnabled())
                    trace("Read host with UUID " + host.getUuid());
                
                hostMap.put(host.getUuid(), host);
            }
        }
              
        return hostMap;
    }
    
    /**
     * Reads every virtual disk into a map keyed by disk UUID, the key that VMs list in their disk
     * UUIDs. It returns null when no collection is returned.
     */
    private Map<String, com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualDisk>getVirtualDisks(NutanixVirtualManagementSystemDataConnection conn) throws IOException
    {
        if(isTraceEnabled())
            trace("Getting vdisk map");
        
        Map<String, com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualDisk> vdMap = null;
        VirtualDiskEntityCollection vdec = conn.getConnection().getVirtualDisks();                 
        
        if(vdec != null)
        {
            vdMap = new HashMap<>(vdec.getMetadata().getCount());
            
            for(com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualDisk vd : vdec.getEntities())
            {
                if(this.isTraceEnabled())
                    trace("Reading virtual disk with UUID " + vd.getUuid());
                
                vdMap.put(vd.getUuid(), vd);
            }
        }
        
        return vdMap;    
    }
    
    /**
     * Streams every VM to the listener. All three lookup maps are fetched before the VM list, so
     * the caches can resolve references while VMs are converted. The caches live only for this
     * call, so each import sees fresh data.
     */
    @Override
    public void getVirtualMachines(VirtualManagementSystem vms, Date lastImport, final VirtualManagementSystemDataListener listener) throws DataAccessException
    {
        if(isTraceEnabled())
            trace("Getting VMS for vms " + vms.getName());
        
        NutanixVirtualManagementSystemDataConnection conn = getConnection(vms);
        
        if(conn != null)
        {
            try
            {
                final Map<String, com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Host> hostUuidMap = getHostMap(conn);                
                final Map<String, com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualDisk> vdUuidMap = getVirtualDisks(conn);                
                final Map<String, Container> containerUuidMap = getContainerMap(conn);                
                
                // The caches are chained: loading a disk may load its datastore, and a VM pulls in
                // both its host and its disks. Each UUID is converted at most once per call.
                final LoadingCache<String, Host> hostCache = CacheBuilder.newBuilder().build(
                    new CacheLoader<String, Host>() {
                        @Override
                        public Host load(String uuid) throws Exception {
                            if(isTraceEnabled())
                                trace("Creating host, uuid " + uuid);
                            return toHost(hostUuidMap.get(uuid));
                        }
                });  
                
                final LoadingCache<String, Datastore> datastoreCache = CacheBuilder.newBuilder().build(
                    new CacheLoader<String, Datastore>() {
                        @Override
                        public Datastore load(String uuid) throws Exception {
                            if(isTraceEnabled())
                                trace("Creating datastore, uuid " + uuid);
                            return toDatastore(containerUuidMap.get(uuid));
                        }
                });  

                final LoadingCache<String, VirtualDisk> vdCache = CacheBuilder.newBuilder().build(
                    new CacheLoader<String, VirtualDisk>() {
                        @Override
                        public VirtualDisk load(String uuid) throws Exception {
                            if(isTraceEnabled())
                                trace("Creating virtual disk, uuid " + uuid);
                            return toVirtualDisk(vdUuidMap.get(uuid), datastoreCache);
                        }
                });  

                VirtualMachineEntityCollection vmEnCol = conn.getConnection().getVirtualMachines();  

                if(vmEnCol != null && this.isTraceEnabled())
                    trace("Read " + vmEnCol.getEntities().size() + " vms from Prism");
                
                if(vmEnCol != null)
                {
                    // Each VM is converted and delivered one at a time. An IOException partway
                    // through leaves the VMs already delivered in the listener.
                    for(com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualMachine nVm : vmEnCol.getEntities())
                    {
                        fireObjRead(toVm(nVm, hostCache, vdCache), listener);                    
                    }
                }
            }catch(IOException e)
            {
                throw new DataAccessResourceFailureException("Failed to query virtual machines", e);                
            }
        }else
        {
            // A missing connection is only logged, and the listener receives nothing.
            warn("No connecting returneded for VMS " + vms.getName());
        }
    }

    /**
     * Emits one Datastore event per container. It reads the containers directly rather than
     * through the cache, since nothing here needs to share objects.
     */
    @Override
    public void getDatastores(VirtualManagementSystem vms, Date lastImport, VirtualManagementSystemDataListener listener) throws DataAccessException
    {
        if(isTraceEnabled())
            trace("Getting datastores for vms " + vms.getName());
        
        NutanixVirtualManagementSystemDataConnection conn = getConnection(vms);
        
        if(conn != null)
        {
            try
            {
                ContainerEntityCollection cec = conn.getConnection().getContainers();
                
                if(cec != null)
                {
                    for(Container container : cec.getEntities())
                    {
                        fireObjRead(toDatastore(container), listener);
                    }
                }
            }catch(IOException e)
            {
                throw new DataAccessResourceFailureException("Failed to query datastores", e);                
            }
        }
    }

    /**
     * This system type has no cluster concept mapped, so callers always get
     * UnsupportedOperationException.
     */
    @Override
    public void getClusters(VirtualManagementSystem vms, Date lastImport, VirtualManagementSystemDataListener listener) throws DataAccessException
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void getDatacenters(VirtualManagementSystem vms, Date lastImport, VirtualManagementSystemDataListener listener) throws DataAccessException
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void getVirtualMachineGroups(VirtualManagementSystem vms, VirtualMachineGroupType vmGroupType, Date lastImport, VirtualManagementSystemDataListener listener) throws DataAccessException
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Splits the requested types into lists of at most NUTANIX_STAT_QUERY_LIMIT stat names. For
     * example, seven mapped types give lists of 5 and 2. The first list is added up front, so an
     * empty types array returns one empty list. The size check runs before the mapping check, so a
     * trailing unmapped type can open a list that stays empty, and callers must skip empty lists.
     */
    private List<List<String>>getMetrics(VirtualMetricType [] types, boolean isHost, boolean isVm)
    {
        List<List<String>> metrics = new ArrayList<>(types.length);
        List<String>curMetricList = new ArrayList<>();
        metrics.add(curMetricList);
        
        for(VirtualMetricType type : types)
        {
            //Start new metric list if the old one reached the allowable size     
            if(curMetricList.size() == NUTANIX_STAT_QUERY_LIMIT)
            {
                curMetricList = new ArrayList<>();
                metrics.add(curMetricList);
            }
            
            if(TYPE_METRIC_MAP.containsKey(type))
            {
                curMetricList.add(TYPE_METRIC_MAP.get(type));
            }else
            {
                warn("No mapping found for metric type " + type + ", will be ignored");
            }
        }
        
        return metrics;
    }
    
    /**
     * Expands one stat series into a metric per sample. Each metric is added to the collection and
     * sent to the listener, and either of these may be null to skip it.
     */
    private void toVirtualMetrics(AbstractVirtualObject obj, StatsSpecificResponse stat, Collection<VirtualMetric>metrics, VirtualManagementSystemDataListener listener)
    {
        if(isTraceEnabled())
            trace("Processing stat for obj " + obj + ", metric " + stat.getMetric() + ", start " + new Date(stat.getStartTimeInUsecs() / 1000l) + ", interval " + stat.getIntervalInSecs() + ", values " + stat.getValues());
        
        for(int i = 0; i < stat.getValues().size(); i++)
        {
            VirtualManagementSystemDataEvent evt = new VirtualManagementSystemDataEvent(this);
            VirtualMetric metric = new VirtualMetric();
            evt.setDataObject(metric);
            metric.setSource(obj);
            metric.setType(TYPE_METRIC_MAP.inverse().get(stat.getMetric()));        
            // Sample i is timestamped at the start time converted from usecs to ms, plus i
            // intervals. For example, a start of 1_000_000_000 usecs with a 300 s interval gives
            // sample 2 a time of 1_000_000 + 600_000 = 1_600_000 ms.
            metric.setTime(new Date((stat.getStartTimeInUsecs() / 1000l) + ((stat.getIntervalInSecs() * i) * 1000)));

            // Negative samples are treated as invalid and dropped with a warning, while zero is
            // kept.
            if(stat.getValues().get(i).floatValue() >= 0.0F)
            {
                // The unit conversion is looked up by stat name. For example, a CPU value of
                // 250000 ppm is stored as 25.0.
                metric.setValue(METRIC_CONVERSION_FUNCTION_MAP.containsKey(stat.getMetric()) ? METRIC_CONVERSION_FUNCTION_MAP.get(stat.getMetric()).apply(stat.getValues().get(i)) : stat.getValues().get(i)); 

                if(isTraceEnabled())
                    trace("Created metric: " + metric);

                if(metrics != null)
                {
                    metrics.add(metric);
                }

                if(listener != null)
                {
                    listener.objectRead(evt);
                }
            }else
            {
                warn("Ignoring metric " + stat.getMetric() + " for obj " + obj + " period " + metric.getTime() + " as value is invalid " + stat.getValues().get(i));
            }
        }        
    }
    
    /**
     * Returns null rather than an empty collection when no connection is available.
     */
    @Override
    public Collection<VirtualMetric> getMetrics(VirtualManagementSystem vms, AbstractVirtualObject[] objs, VirtualMetricType[] types, Calendar start, Calendar end, VirtualMetricSampleInterval sampleInterval, boolean summarize, VirtualManagementSystemDataListener listener) throws DataAccessException
    {
        if(vms == null)
            throw new IllegalArgumentException("VMS cannot be null");

        if(objs == null)
            throw new IllegalArgumentException("objs cannot be null");

        Collection<VirtualMetric> metrics = null;        
        NutanixVirtualManagementSystemDataConnection conn = getConnection(vms);
        
        if(conn != null)
        {             
            metrics = new ArrayList<>(); 
            
            try
            {
                // objs must be non-empty, since its first element decides whether host or VM stats
                // are requested for every object. An empty array throws
                // ArrayIndexOutOfBoundsException.
                boolean isHost = objs[0] instanceof Host, isVm = objs[0] instanceof VirtualMachine;
                List<List<String>> allMetricList = getMetrics(types, isHost, isVm);
                StatsResponse statsResponse;
                Date startDate, endDate;
                Integer sampleLenSec;
                
                // One request is sent per batch and per object, so n objects and k non-empty
                // batches cost n*k calls. Every sample from every response ends up in the same
                // result list.
                for(List<String> metricList : allMetricList)
                {
                    if(metricList.size() > 0)
                    {
                        // Null start, end or interval are passed on as null, leaving the range and
                        // sampling to the connection.
                        startDate = (start != null) ? start.getTime() : null;
                        endDate = (end != null) ? end.getTime() : null;
                        sampleLenSec = (sampleInterval != null) ? sampleInterval.getSampleLengthInSeconds() : null;
                        
                        if(isTraceEnabled())
                            trace("Fetching metrics " + metricList + ", start " + startDate + ", end " + endDate + ", sample-len-sec " + sampleLenSec);
                        
                        statsResponse = null;
                        
                        for(AbstractVirtualObject obj : objs)
                        {
                            // The object's id is passed as a string, which is expected to be the
                            // Nutanix UUID set by toHost or toVm.
                            statsResponse = isHost ? conn.getConnection().getHostStats(obj.getId().toString(), metricList, startDate, endDate, sampleLenSec) : conn.getConnection().getVmStats(obj.getId().toString(), metricList, startDate, endDate, sampleLenSec);
                            
                            if(statsResponse != null)
                            {
                                for(StatsSpecificResponse stat : statsResponse.getStatsSpecificResponses())
                                {
                                    toVirtualMetrics(obj, stat, metrics, listener);
                                }
                            }
                        }
                    }                                    
                }                                
            }catch(IOException e)
            {
                throw new DataAccessResourceFailureException("Failed to query datastores", e);                
            }
        }
        
        return metrics;
    }

    @Override
    public VirtualMachine getVirtualMachine(VirtualManagementSystem vms, String id, VirtualManagementSystemDataListener listener) throws DataAccessException
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Builds a NutanixConnection from the VMS host, port, encryption flag and admin credentials,
     * then wraps it in the data-connection type that the base class manages.
     */
    @Override
    protected NutanixVirtualManagementSystemDataConnection createConnection(VirtualManagementSystem vms) throws DataAccessException
    {            
        if(isTraceEnabled())
            trace("Initializing connection to vms " + vms.getName());
        
        NutanixConnection nConn = new NutanixConnection(vms.getIpHostname(), vms.getPort(), vms.isEncrypted(), vms.getAdministratorName(), vms.getAdministratorPassword());
        
        if(isTraceEnabled())
            trace("Initializing nutanix connection " + nConn);
        
        NutanixVirtualManagementSystemDataConnection conn = new NutanixVirtualManagementSystemDataConnection();
        conn.setConnection(nConn);
        
        return conn;
    }
    
    /**
     * Destroys the underlying Nutanix connection if one is present. An I/O error while closing is
     * rethrown as DataAccessResourceFailureException.
     */
    @Override
    protected void closeConnection(NutanixVirtualManagementSystemDataConnection dataConnection) throws DataAccessException
    {
        if(dataConnection.getConnection() != null)
        {
            try
            {
                dataConnection.getConnection().destroy();
                
            }catch(IOException e)
            {
                throw new DataAccessResourceFailureException("Error closing connection", e);
            }
        }
    }
}
