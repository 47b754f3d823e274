/*
 * Holds the session state for one VMware connection: the service port, service content and
 * reference, the root folder and property collector references, and performance counter lookups
 * keyed by name and by id. All fields are filled through setters. Reading the service, service
 * content or service reference first installs this connection's SSL socket factory as the JVM-wide
 * HttpsURLConnection default, so the factory must be set before any of those getters is called.
 */
package com.bellator.identity.imanager.backend.dao.vms.vmware.vc2x;

import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataConnection;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection
		implements VirtualManagementSystemDataConnection {

	private static final Logger LOG = LoggerFactory.getLogger(VmwareVirtualInfrastructure2VirtualManagementSystemDataConnection.class);

	private VimPortType service;
	private ServiceContent serviceContent;
	private ManagedObjectReference serviceRef;
	private ManagedObjectReference rootFolder;
	private ManagedObjectReference propertyCollector;
	private Map<String, PerfCounterInfo> performanceCounterNameInfoMap;
	private Map<Integer, PerfCounterInfo> performanceCounterIdInfoMap;
	
	/**
	 * Installed process-wide by setupSsl; it must be non-null before the service getters run,
	 * because HttpsURLConnection rejects a null default with IllegalArgumentException.
	 */
	private SSLSocketFactory sslSocketFactory;
	
	public SSLSocketFactory getSslSocketFactory() {
		return sslSocketFactory;
	}

	public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}
	
	/**
	 * Changes the default for every HttpsURLConnection created later in the JVM, not only this
	 * connection's calls; with several connection objects, whichever getter ran last decides the
	 * default.
	 */
	void setupSsl() {
		HttpsURLConnection.setDefaultSSLSocketFactory(getSslSocketFactory());
	}
	
	public ManagedObjectReference getPropertyCollector() {
		return propertyCollector;
	}
	
	public void setPropertyCollector(ManagedObjectReference propertyCollector) {
		this.propertyCollector = propertyCollector;
	}
	
	public ManagedObjectReference getRootFolder() {
		return rootFolder;
	}
	
	public void setRootFolder(ManagedObjectReference rootFolder) {
		this.rootFolder = rootFolder;
	}
	
	public VimPortType getService() {
		setupSsl();
		return service;
	}
	
	public void setService(VimPortType service) {
		this.service = service;
	}
	
	public ServiceContent getServiceContent() {
		setupSsl();
		return serviceContent;
	}
	
	public void setServiceContent(ServiceContent serviceContent) {
		this.serviceContent = serviceContent;
	}
	
	public ManagedObjectReference getServiceRef() {
		setupSsl();
		return serviceRef;
	}
	
	public void setServiceRef(ManagedObjectReference serviceRef) {
		this.serviceRef = serviceRef;
	}
	
	/**
	 * Despite the name, maps each counter name to its whole PerfCounterInfo, read from the same
	 * field that setPerformanceCounterNameIdMap fills.
	 */
	public Map<String, PerfCounterInfo> getPerformanceCounterNameIdMap() {
		return performanceCounterNameInfoMap;
	}
	
	public void setPerformanceCounterNameIdMap(Map<String, PerfCounterInfo> performanceCounterNameIdMap) {
		this.performanceCounterNameInfoMap = performanceCounterNameIdMap;
	}
	
	/**
	 * Keyed by the integer counter id, with the same PerfCounterInfo values as the name map.
	 */
	public Map<Integer, PerfCounterInfo> getPerformanceCounterIdInfoMap() {
		return performanceCounterIdInfoMap;
	}
	
	public void setPerformanceCounterIdInfoMap(Map<Integer, PerfCounterInfo> performanceCounterIdInfoMap) {
		this.performanceCounterIdInfoMap = performanceCounterIdInfoMap;
	}
}
