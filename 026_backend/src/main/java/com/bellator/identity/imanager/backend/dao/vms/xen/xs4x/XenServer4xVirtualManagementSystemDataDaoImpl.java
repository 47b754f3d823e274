/*
 * Reads storage repositories and virtual machines from a XenServer 4.x server over the XenAPI
 * XML-RPC bindings and passes each one to a listener as an object-read event. createConnection
 * builds a URL from the management system's encryption flag, host and port, and opens a XenAPI
 * connection with the administrator credentials. getDatastores and getVirtualMachines obtain that
 * connection through getConnection. getVirtualMachines first runs getDatastores with a collecting
 * listener so each disk can be linked to its datastore by name. XenAPI and XML-RPC failures are
 * turned into Spring DataAccessException subtypes, and the group, cluster, datacenter, metric and
 * single-VM queries throw UnsupportedOperationException.
 */
package com.bellator.identity.imanager.backend.dao.vms.xen.xs4x;

import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.VirtualDisk;
import com.bellator.identity.common.data.VirtualMachineGroupType;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VirtualManagementSystemType;
import com.bellator.identity.imanager.backend.dao.vms.AbstractVirtualManagementSystemDataDaoImpl;
import com.bellator.identity.imanager.backend.dao.vms.AbstractVirtualObject;
import com.bellator.identity.imanager.backend.dao.vms.Host;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMachine;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataEvent;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataListener;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMetric;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMetricSampleInterval;
import com.bellator.identity.imanager.backend.dao.vms.VirtualMetricType;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.XenAPIObject;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.PermissionDeniedDataAccessException;

public class XenServer4xVirtualManagementSystemDataDaoImpl extends
        AbstractVirtualManagementSystemDataDaoImpl<XenServer4xVirtualManagementSystemDataConnection> {
    /**
     * The wire form XenAPI uses for a reference that points at no object; isObjectDefined looks
     * for it inside a reference's wire string.
     */
    private static final String XEN_NULL_REFERENCE_STRING = "OpaqueRef:NULL";

    private static final String XEN_API_VERSION = "1.2";
    /**
     * Optional; setDefaultSSLSocketFactory is static, so once init installs this factory it
     * applies to every HttpsURLConnection opened in the JVM, not only to XenServer ones.
     */
    private SSLSocketFactory sslSocketFactory;

    @Override
    public void init() {
        super.init();
        // use the configured socket factory for HTTPS connections, if one is set
        if (sslSocketFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        }
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Always throws and never returns, which is why callers can fall through their catch blocks.
     * BadServerResponse maps to a resource failure, SessionAuthenticationFailed maps to permission
     * denied, and anything else, including XmlRpcException, maps to a generic resource failure
     * that wraps the cause.
     */
    private void handleXenException(Exception e) throws DataAccessException {
        Object wrapped = null;

        if (e instanceof Types.XenAPIException) {
            // check if we can map it to a more specific spring exception type
            if (e instanceof Types.BadServerResponse) {
                wrapped = new DataAccessResourceFailureException("Invalid XenServer response",
                        e);
            } else if (e instanceof Types.SessionAuthenticationFailed) {
                wrapped = new PermissionDeniedDataAccessException(
                        "Authentication failed to XenServer", e);
            }
        }

        // Reached for XmlRpcException and for any XenAPIException subtype not matched above.
        if (wrapped == null) {
            wrapped = new DataAccessResourceFailureException("Error communicating with Xen server",
                    e);
        }

        throw (DataAccessException) wrapped;
    }

    @Override
    protected void closeConnection(XenServer4xVirtualManagementSystemDataConnection dataConnection)
            throws DataAccessException {
        // dispose() logs the session out and, in the served xen-api bindings, throws no checked
        // exception.
        dataConnection.getConnection().dispose();

    }

    private String constructXenUrlString(VirtualManagementSystem vms) {
        StringBuffer strbf = new StringBuffer();
        strbf.append(vms.isEncrypted() ? "https" : "http");
        strbf.append("://");
        strbf.append(vms.getIpHostname());

        if (vms.getPort() != null) {
            strbf.append(":" + vms.getPort());
        }

        return strbf.toString();
    }

    @Override
    protected XenServer4xVirtualManagementSystemDataConnection createConnection(
            VirtualManagementSystem vms) throws DataAccessException {
        // The administrator credentials go to the Connection constructor. Because
        // handleXenException always throws, conn is returned only after setConnection has
        // succeeded.
        XenServer4xVirtualManagementSystemDataConnection conn = new XenServer4xVirtualManagementSystemDataConnection();

        try {
            conn.setConnection(new Connection(constructXenUrlString(vms), vms
                    .getAdministratorName(), vms.getAdministratorPassword()));
        } catch (MalformedURLException e) {
            // A malformed URL is reported directly, not through handleXenException.
            throw new DataAccessResourceFailureException("Invalid XenServer URL", e);
        } catch (Types.XenAPIException e) {
            handleXenException(e);
        } catch (XmlRpcException e) {
            handleXenException(e);
        }

        return conn;
    }

    /**
     * Free space is derived from the SR's physical size minus its utilisation, in the SR's own
     * units. For example, size 500 and utilisation 120 give capacity 500 and free space 380.
     */
    private Datastore createDatastore(SR.Record srRecord) {
        Datastore ds = new Datastore();
        ds.setName(srRecord.nameLabel);
        ds.setAccessedByMultipleHosts(srRecord.shared);
        ds.setCapacity(srRecord.physicalSize);
        ds.setFreeSpace(srRecord.physicalSize - srRecord.physicalUtilisation);
        ds.setType(srRecord.type);
        return ds;
    }

    /**
     * Makes one SR.getAll call, then one getRecord round trip per SR. Each datastore is tagged
     * with vms and emitted at once, so the listener may already hold some datastores if a later
     * record fetch fails.
     */
    @Override
    public void getDatastores(final VirtualManagementSystem vms, final Date lastImport,
            final VirtualManagementSystemDataListener listener) throws DataAccessException {
        Connection xenConnection = null;
        try {
            xenConnection = getConnection(vms).getConnection();
            Set<SR> srSet = SR.getAll(xenConnection);
            Datastore ds = null;
            SR.Record srRecord = null;

            for (SR sr : srSet) {
                srRecord = sr.getRecord(xenConnection);
                ds = createDatastore(srRecord);
                ds.setVirtualManagementSystem(vms);
                listener.objectRead(generateObjectReadEvent(null, ds));
            }

        } catch (Types.XenAPIException e) {
            handleXenException(e);
        } catch (XmlRpcException e) {
            handleXenException(e);
        } finally {
            // Releases only when getConnection returned, so a failed acquisition does not release
            // a connection that was never obtained.
            if (xenConnection != null) {
                releaseConnection(vms);
            }
        }
    }

    @Override
    public VirtualManagementSystemType getExpectedVirtualManagementSystemType() {
        return VirtualManagementSystemType.XENSERVER_4X;
    }

    /**
     * Groups, clusters, datacenters, metrics and single-VM lookup all throw
     * UnsupportedOperationException for this system type, so callers must not depend on them here.
     */
    @Override
    public void getVirtualMachineGroups(VirtualManagementSystem vms,
            VirtualMachineGroupType vmGroupType, Date lastImport,
            VirtualManagementSystemDataListener listener) throws DataAccessException {
        throw new UnsupportedOperationException("XenServer does not implement groups");
    }

    @Override
    public void getClusters(VirtualManagementSystem vms, Date lastImport,
            VirtualManagementSystemDataListener listener) throws DataAccessException {
        throw new UnsupportedOperationException("XenServer does not implement clusters");
    }

    @Override
    public void getDatacenters(VirtualManagementSystem vms, Date lastImport,
            VirtualManagementSystemDataListener listener) throws DataAccessException {
        throw new UnsupportedOperationException("XenServer does not implement datacenters");
    }

    @Override
    public Collection<VirtualMetric> getMetrics(VirtualManagementSystem vms,
            AbstractVirtualObject[] objs, VirtualMetricType[] types, Calendar start, Calendar end,
            VirtualMetricSampleInterval sampleInterval, boolean summarize,
            VirtualManagementSystemDataListener listener) throws DataAccessException {
        throw new UnsupportedOperationException("Metrics not implemented for XenServer");
    }

    @Override
    public VirtualMachine getVirtualMachine(VirtualManagementSystem vms, String id,
            VirtualManagementSystemDataListener listener) throws DataAccessException {
        throw new UnsupportedOperationException("Method not implemented for XenServer");
    }

    /**
     * Needs an extra round trip to fetch the SR record, then looks the datastore up by the SR's
     * name label. If two SRs share a name, only the last one cached is found, and an SR missing
     * from the cache yields a null datastore.
     */
    private Datastore getDatastoreForVdiRecord(Connection c, VDI.Record vdiRecord,
            Map<String, Datastore> datastoreCache) throws XmlRpcException, Types.XenAPIException {
        SR.Record srRecord = vdiRecord.SR.getRecord(c);
        return datastoreCache.get(srRecord.nameLabel);
    }

    /**
     * Capacity comes from the VDI's virtual size and the path from its location. The index is the
     * VBD's userdevice parsed as an int, so "2" becomes 2, while a non-numeric value throws
     * NumberFormatException, which the XenAPI catch blocks do not handle.
     */
    private VirtualDisk createVirtualDisk(Connection c, VBD.Record vbdRecord,
            Map<String, Datastore> datastoreCache) throws XmlRpcException, Types.XenAPIException {
        VirtualDisk vdisk = new VirtualDisk();
        VDI.Record vdiRecord = vbdRecord.VDI.getRecord(c);
        vdisk.setCapacity(vdiRecord.virtualSize);
        vdisk.setDatastore(getDatastoreForVdiRecord(c, vdiRecord, datastoreCache));
        vdisk.setIndex(Integer.parseInt(vbdRecord.userdevice));
        vdisk.setFilenameOnDatastore(vdiRecord.location);
        return vdisk;
    }

    /**
     * A reference counts as defined when its wire string does not contain the null-reference
     * marker.
     */
    private boolean isObjectDefined(XenAPIObject obj) {
        return obj.toWireString().indexOf(XEN_NULL_REFERENCE_STRING) == -1;
    }

    /**
     * Uses the host the VM resides on, falling back to its affinity host, and returns null when
     * neither is set. Hosts are cached by UUID, so VMs on the same host share one Host instance,
     * and each host's records are fetched only once per cache.
     */
    private Host getHost(Connection c, VM.Record vmRecord, Map<String, Host> hostCache)
            throws Types.XenAPIException, XmlRpcException {
        Host host = null;

        // try residentOn first
        com.xensource.xenapi.Host xenHost = vmRecord.residentOn;

        // if it isn't defined, check the affinity
        if (!isObjectDefined(xenHost)) {
            xenHost = vmRecord.affinity;
        }

        if (isObjectDefined(xenHost) && xenHost != null) {
            com.xensource.xenapi.Host.Record hostRecord = xenHost.getRecord(c);

            host = hostCache.get(hostRecord.uuid);

            if (host == null) {
                host = new Host();
                host.setId(hostRecord.uuid);
                host.setName(hostRecord.nameLabel);
                // The total from the metrics object is divided by 1024 to get kilobytes. For
                // example, 8589934592 becomes 8388608.
                host.setMemorySizeKb(hostRecord.metrics.getMemoryTotal(c) / 1024);
                // The socket count is the number of CPU entries in the host record, and the speed
                // is read from the first entry the set iterator returns, so this needs at least
                // one CPU.
                host.setNumberCpuSockets(hostRecord.hostCPUs.size());
                host.setCpuSpeedMhz(hostRecord.hostCPUs.iterator().next().getSpeed(c));
                hostCache.put(hostRecord.uuid, host);
            }
        }

        return host;
    }

    /**
     * The id is parsed from the record's UUID string, and a malformed string makes UUID.fromString
     * throw IllegalArgumentException. Only the RUNNING power state counts as powered on, so paused
     * or suspended VMs are reported as off.
     */
    private VirtualMachine createVirtualMachine(Connection c, VM.Record vmRecord,
            Map<String, Datastore> datastoreCache, Map<String, Host> hostCache)
            throws Types.XenAPIException, XmlRpcException {
        VirtualMachine vm = new VirtualMachine();
        vm.setName(vmRecord.nameLabel);
        vm.setId(UUID.fromString(vmRecord.uuid));
        vm.setCurrentHost(getHost(c, vmRecord, hostCache));
        vm.setPoweredOn(vmRecord.powerState == Types.VmPowerState.RUNNING);
        Date vmBootTime = vmRecord.metrics.getStartTime(c);

        // boot times within the first day of the epoch are treated as unset
        if (vmBootTime != null && vmBootTime.getTime() > 86400000) {
            // 86400000 ms is 24 hours. For example, a start time at epoch zero leaves lastBootTime
            // unset.
            vm.setLastBootTime(vmBootTime);
        }

        Set<VBD> vbdSet = vmRecord.VBDs;

        if (vbdSet.size() > 0) {
            Collection<VirtualDisk> vDisks = new ArrayList<VirtualDisk>(vbdSet.size());
            VBD.Record vbdRecord = null;

            for (VBD vbd : vbdSet) {
                vbdRecord = vbd.getRecord(c);

                // Only DISK-type VBDs become virtual disks, so CD drives and other device types
                // are skipped. If none remain, setDisks is never called.
                if (vbdRecord.type == Types.VbdType.DISK) {
                    vDisks.add(createVirtualDisk(c, vbdRecord, datastoreCache));
                }
            }

            if (vDisks.size() > 0) {
                vm.setDisks(vDisks);
            }
        }

        return vm;
    }

    /**
     * Both caches are rebuilt on every call. The datastore pass runs to completion before any VM
     * is read, so every disk lookup sees the full set of datastores.
     */
    @Override
    public void getVirtualMachines(final VirtualManagementSystem vms, final Date lastImport,
            final VirtualManagementSystemDataListener listener) throws DataAccessException {

        // we need a list of datastores so we can associated them with the
        // disks. So we call the 'datastore' method to create them. Then we
        // convert them into our internal cache

        final Collection<Datastore> datastores = new ArrayList<Datastore>();

        // The anonymous listener only collects datastores. Error and warning events are dropped,
        // but a DataAccessException thrown by getDatastores still propagates and aborts the VM
        // import.
        getDatastores(vms, lastImport, new VirtualManagementSystemDataListener() {

            @Override
            public void objectRead(VirtualManagementSystemDataEvent event) {
                datastores.add((Datastore) event.getDataObject());
            }

            @Override
            public void error(VirtualManagementSystemDataEvent event) {
                // errors in datastore handling are ignored
            }

            @Override
            public void warning(VirtualManagementSystemDataEvent event) {
                // warnings in datastore handling are ignored
            }
        });

        // Keyed by datastore name, which is the key getDatastoreForVdiRecord uses, so a later
        // datastore with a duplicate name replaces an earlier one.
        Map<String, Datastore> datastoreCache = new HashMap<String, Datastore>(datastores.size());

        for (Datastore ds : datastores) {
            datastoreCache.put(ds.getName(), ds);
        }

        // Shared across all VMs in this call, so each physical host's records are fetched at most
        // once.
        Map<String, Host> hostCache = new HashMap<String, Host>();

        try {
            Connection xenConnection = getConnection(vms).getConnection();

            Set<VM> vmSet = VM.getAll(xenConnection);

            VM.Record vmRecord = null;

            for (VM xenVm : vmSet) {
                vmRecord = xenVm.getRecord(xenConnection);

                // skip control domains and templates
                if (!vmRecord.isControlDomain && !vmRecord.isATemplate) {
                    // Each VM is emitted as soon as it is built, so if a later VM fails, the
                    // listener has already received the earlier ones.
                    listener.objectRead(generateObjectReadEvent(null, createVirtualMachine(
                            xenConnection, vmRecord, datastoreCache, hostCache)));
                }
            }
        } catch (Types.XenAPIException e) {
            handleXenException(e);
        } catch (XmlRpcException e) {
            handleXenException(e);
        }
    }
}
