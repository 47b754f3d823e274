/*
 * Builds the XML update response returned to a registered node and keeps a cache of driver update
 * descriptors per driver type, which a background task refreshes. A request maps the node's driver
 * string to a driver type, reads that type's cached descriptors, and adds a signed and encrypted
 * software element for each newer version, then a health report and an optional certificate. The
 * monitor task wakes on a fixed delay and rebuilds the cache from the software component and
 * branded driver DAOs only when one of the status files has a newer modification time. Request
 * threads and the monitor share the cache map and lock on it.
 */
package com.bellator.identity.imanager.backend.server.registration.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.XMLUtil;
import com.bellator.identity.common.VersionUtil;
import com.bellator.identity.common.data.BrandedDriver;
import com.bellator.identity.common.data.DriverSoftwareUpdateDescriptor;
import com.bellator.identity.common.data.HealthCheckResultXmlSerializableAdapter;
import com.bellator.identity.common.data.IdentityOption;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.SoftwareComponentDescriptor;
import com.bellator.identity.common.data.SoftwarePackage;
import com.bellator.identity.imanager.backend.dao.BrandedDriverDao;
import com.bellator.identity.imanager.backend.dao.SoftwareComponentsDao;
import com.bellator.identity.imanager.backend.util.CidConstants;
import com.bellator.identity.imanager.backend.util.IDriverUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Spring must set the executor, monitor interval, DAOs, URL prefix, group name and status files
 * before afterPropertiesSet runs, because that method starts the monitor straight away.
 */
public class V2UpdateResponseStrategy extends LoggingObject implements
		UpdateResponseStrategy, InitializingBean {
	private static final String HEALTH_REPORT_ELEMENT_NAME = "healthReport";
	private static final String UPDATE_ELEMENT_TOKEN_NAME = "update";
	private static final String UPDATE_ELEMENT_CLEAR_CACHE_ATTRIBUTE_NAME = "clearCache";
	private static final String CERT_ELEMENT_TOKEN_NAME = "cert";
	private static final String SOFTWARE_ELEMENT_TOKEN_NAME = "software";

	private static final String SOFTWARE_COMPONENT_ELEMENT_NAME = "softwareComponent";
	private static final String SOFTWARE_COMPONENT_ELEMENT_VERSION_ATTRIBUTE_NAME = "version";
	private static final String SOFTWARE_COMPONENT_ELEMENT_NAME_ATTRIBUTE_NAME = "name";
	private static final String SOFTWARE_COMPONENT_ELEMENT_TITLE_ATTRIBUTE_NAME = "title";
	private static final String SOFTWARE_COMPONENT_ELEMENT_URL_ATTRIBUTE_NAME = "url";

	private SoftwareComponentsDao softwareComponentsDao;

	private BrandedDriverDao brandedDriverDao;
	/**
	 * Delay in milliseconds between the end of one monitor run and the start of the next.
	 */
	private long componentMonitorUpdateTime;
	/**
	 * Joined directly to a branded driver's file name with no separator added, so any separator
	 * must already be at the end of the prefix.
	 */
	private String driverUrlPrefix;
	/**
	 * Software component group whose components are scanned to find driver pack packages.
	 */
	private String driverPacksGroupName;
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Shared between request threads, which read it, and the monitor task, which rebuilds it; both
	 * sides synchronize on this map object. A type with no installed drivers has no entry at all,
	 * not an empty list.
	 */
	private Map<DriverType, Collection<DriverSoftwareUpdateDescriptor>> driverTypeUpdateDescriptorMap = new HashMap<DriverType, Collection<DriverSoftwareUpdateDescriptor>>();

	/**
	 * Comma separated file paths whose newest modification time decides whether the monitor
	 * rebuilds the cache.
	 */
	private String statusFiles;
	/**
	 * Starts at 0 and is read and written only by the monitor task; a rebuild happens only when a
	 * status file is newer than this value.
	 */
	private long lastStatusFileChange;

	public void setDriverPacksGroupName(String driverPacksGroupName) {
		this.driverPacksGroupName = driverPacksGroupName;
	}

	public String getDriverPacksGroupName() {
		return this.driverPacksGroupName;
	}

	/**
	 * With an initial delay of 0 the first scan starts at once, and with a fixed delay a slow scan
	 * pushes back the next one instead of overlapping it.
	 */
	public void afterPropertiesSet() throws Exception {
		this.getScheduledExecutorService().scheduleWithFixedDelay(
				new SoftwareComponentMonitorRunnable(), 0,
				this.getComponentMonitorUpdateTime(), TimeUnit.MILLISECONDS);
	}

	public SoftwareComponentsDao getSoftwareComponentsDao() {
		return this.softwareComponentsDao;
	}

	public void setSoftwareComponentsDao(
			SoftwareComponentsDao softwareComponentsDao) {
		this.softwareComponentsDao = softwareComponentsDao;
	}

	/**
	 * Request strings from getDriverTypeForDriverTypeString only yield OSX, RHEL4, CENTOS5,
	 * CENTOS6, SLES10, UBUNTU10 and NPS32; the other constants come only from package names in the
	 * monitor.
	 */
	private enum DriverType {
		WIN32, WIN32_TDI, OSX, RHEL4, SLES10, CENTOS5, UBUNTU10, WIN64, NPS32, NPS64, CENTOS6, IGEL, STRATODESK, TENZIG, LETOS
	};

	/**
	 * Returns null when no upgrade should be offered, and callers treat null as add no software
	 * elements. Matching is by prefix and the first branch that matches wins, so a string such as
	 * centos7-x maps to CENTOS6 and both cid32 and cid64 map to NPS32.
	 */
	private DriverType getDriverTypeForDriverTypeString(String driverTypeString,
			Node node) {

		if (this.isDebugEnabled()) {
			this.debug("Getting component name for driver type: "
					+ driverTypeString);
		}

		DriverType driverType = null;

		
		// A null driver string falls through and returns null without a warning.
		if (driverTypeString != null) {
			if (driverTypeString.startsWith("osx")) {
				driverType = DriverType.OSX;
			} else if (driverTypeString.startsWith("rhel4")) {
				driverType = DriverType.RHEL4;
			} else if (driverTypeString.startsWith("centos5")) {
				driverType = DriverType.CENTOS5;
			} else if (driverTypeString.startsWith("centos6")
					|| driverTypeString.startsWith("centos7")) {
				driverType = DriverType.CENTOS6;
			} else if (driverTypeString.startsWith("suse")) {
				driverType = DriverType.SLES10;
			} else if (driverTypeString.startsWith("ubuntu")) {
				// Ubuntu based thin clients are told apart only by the lower-cased OS description.
				// For example, a description containing IGEL returns null here, so no update is
				// offered to that node.
				if (node.getOsInformation() != null) {
					String osDesc = null;
					if (node.getOsInformation().getDescription() != null) {
						osDesc = node.getOsInformation().getDescription()
								.toLowerCase();
					}
					// The checks run against the lower-cased text, so every search term must be
					// written in lower case.
					if (osDesc != null && (osDesc.contains("igel") || osDesc.contains("10zig")
							|| osDesc.contains("stratodesk") || osDesc.contains("letos"))) {
						if (this.isDebugEnabled()) {
							this.debug("Not returning upgrade for os type: "
									+ osDesc);
						}
						return null;
					}
				}
				
				if (driverType == null) {
					driverType = DriverType.UBUNTU10;
				}
			} else if (driverTypeString.startsWith("w32tdi")
					|| driverTypeString.startsWith("windows")) {
				// These driver families still get a valid response, but with no software elements,
				// because the type stays null.
				driverType = null;
				this.warn("Advanced no longer supported");
			} else if (driverTypeString.startsWith("w64tdi")) {
				driverType = null;
				this.warn("Advanced no longer supported");
			} else if (driverTypeString.startsWith("cid32")||driverTypeString.startsWith("cid64")) {
				driverType = DriverType.NPS32;
			} else {
				this.warn("No driver pack component found for type: "
						+ driverTypeString);
			}
		}

		return driverType;
	}

	public long getComponentMonitorUpdateTime() {
		return componentMonitorUpdateTime;
	}

	public void setComponentMonitorUpdateTime(long componentMonitorUpdateTime) {
		this.componentMonitorUpdateTime = componentMonitorUpdateTime;
	}

	/**
	 * Returns null for a null type or for a type the last rebuild left without descriptors. The
	 * rebuild always puts new lists into the map and leaves lists already handed out unchanged, so
	 * the caller can iterate the result after the lock is released.
	 */
	private Collection<DriverSoftwareUpdateDescriptor> getSoftwareInformationForNode(
			Node node, UpdateRequest updateRequest,
			DriverType driverType) throws DataAccessException {

		if (this.isDebugEnabled()) {
			this.debug("Getting driver information for node: " + node);
		}

		if (driverType == null) {
			return null;
		} else {
			if (this.isDebugEnabled()) {
				this.debug("Driver type is: " + driverType);
			}		
		}

		Collection<DriverSoftwareUpdateDescriptor> descriptors = null;

		// Locks the same object as the rebuild, so a read waits for a rebuild in progress to
		// finish rather than seeing the map half cleared.
		synchronized (this.driverTypeUpdateDescriptorMap) {
			descriptors = this.driverTypeUpdateDescriptorMap.get(driverType);
		}

		return descriptors;

	}

	private boolean isVersionNewer(String oldVersion, String newVersion) {
		if (this.isDebugEnabled()) {
			this.debug("Comparing " + oldVersion + " to " + newVersion);
		}

		// Counts as newer only when the comparison returns exactly -1. Equal versions, older
		// versions and any other negative value add no element.
		return VersionUtil.compareTo(oldVersion, newVersion) == -1;

	}

	/**
	 * Appends one software element per cached descriptor whose version is newer than the node's
	 * installed driver version. The elements go under the document element, so the caller must
	 * have attached the update element first.
	 */
	private void appendSoftwareElements(Document doc, Portal portal, Node node,
			UpdateRequest request) throws ParserConfigurationException,
			TransformerException, BadPaddingException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, SignatureException, DataAccessException {

		DriverType driverType = this.getDriverTypeForDriverTypeString(
				request.getDriver(), node);

		// A null type, whether the string was unknown, a thin client, or a family that is no
		// longer supported, leaves the response with no software elements.
		if (driverType != null) {

			Collection<DriverSoftwareUpdateDescriptor> softwareDescriptors = getSoftwareInformationForNode(
					node, request, driverType);
			String driverVersion = CidConstants.removeDriverTypeFromVersion(request.getDriver());
			
			if (softwareDescriptors != null) {
				
				// Windows and NPS types need at least 4.7.0-1 installed. For example, 4.6.0-1
				// compares below that, so a warning is logged and the method returns before it
				// looks at any descriptor.
				switch ( driverType ) {

					case WIN32:
					case WIN32_TDI:
					case WIN64:
					case NPS32:
					case NPS64:
						if ( VersionUtil.compareTo( driverVersion, "4.7.0-1") < 0 ) {
							this.warn( "No presenting possible upgrades to machine " + node.getName() + " as currently installed version " + request.getDriver() + " does not support automatic upgrades to latest versions" );
							return;
						}
						break;
					
					default:
						break;
				}

				// Every qualifying descriptor gives its own element, so one package with several
				// branded drivers produces several software elements of the same version.
				for (DriverSoftwareUpdateDescriptor desc : softwareDescriptors) {
					if (this.isVersionNewer(driverVersion, desc.getVersion())) {

						Element softwareElement = doc
								.createElement(SOFTWARE_ELEMENT_TOKEN_NAME);

						softwareElement
								.setTextContent(this
										.createSoftwareComponentString(portal, node, desc, driverType, driverVersion));

						// The element's text is the signed and encrypted component XML, not nested
						// elements, so the node must decrypt it to read name, version, title and
						// URL.
						doc.getDocumentElement().appendChild(softwareElement);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the descriptor's file name unchanged, except for Windows and NPS nodes that run
	 * exactly 5.0.2-1. For those, the new version's token inside the name is replaced by 5_0_2.
	 */
	private String getUpdateName( DriverSoftwareUpdateDescriptor desc, DriverType driverType, String driverVersion ) {
		String newName = desc.getName();
		
		if (this.isDebugEnabled()) {
			this.debug("Default name for driver type " + driverType + ", version " + driverVersion + " is " + newName );
		}

		
		switch ( driverType ) {

			case WIN32:
			case WIN32_TDI:
			case WIN64:
			case NPS32:
			case NPS64:
				if ( VersionUtil.compareTo( driverVersion, "5.0.2-1") == 0 ) {
					
					if (this.isDebugEnabled()) {
						this.debug("Adjusting windows update name to point to 5_0_2 driver");
					}

					// Builds the token as it appears in file names. For example, a trimmed version
					// 5.1.0-0 loses -0 to give 5.1.0, and dots become underscores to give 5_1_0.
					String curVersion = CidConstants.trimVersion(desc.getVersion()).replace("-0","").replace('.', '_');
					if (this.isDebugEnabled()) {
						this.debug("Current driver version is: " + curVersion );
					}
					// Only matching text changes. A name such as pack-5_1_0.msi becomes
					// pack-5_0_2.msi, and a name without the token is returned as it was.
					newName = newName.replace(curVersion, "5_0_2" );
				}
				
				break;
				
			default:
				break;
		}
		
		if (this.isDebugEnabled()) {
			this.debug("Returning name " + newName + " for driver type " + driverType + ", version " + driverVersion );
		}

		
		return newName;
	}

	/**
	 * Serializes the descriptor into a standalone softwareComponent XML string, then signs and
	 * encrypts it for this node.
	 */
	private String createSoftwareComponentString(Portal portal, Node node,
			DriverSoftwareUpdateDescriptor desc, DriverType driverType, String driverVersion) throws 
			ParserConfigurationException, TransformerException,
			BadPaddingException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, SignatureException {

		Document scDoc = XMLUtil
				.createDocument(SOFTWARE_COMPONENT_ELEMENT_NAME);

		scDoc.getDocumentElement().setAttribute(
				SOFTWARE_COMPONENT_ELEMENT_VERSION_ATTRIBUTE_NAME,
				desc.getVersion());
		
		scDoc.getDocumentElement().setAttribute(
				SOFTWARE_COMPONENT_ELEMENT_NAME_ATTRIBUTE_NAME,
				getUpdateName(desc, driverType, driverVersion) );
		
		scDoc.getDocumentElement().setAttribute(
				SOFTWARE_COMPONENT_ELEMENT_TITLE_ATTRIBUTE_NAME,
				desc.getTitle());

		scDoc.getDocumentElement().setAttribute(
				SOFTWARE_COMPONENT_ELEMENT_URL_ATTRIBUTE_NAME, desc.getUrl());

		String updateElementString = XMLUtil.toString(scDoc);

		if (this.isTraceEnabled()) {
			this.trace("Generated software update element: "
					+ updateElementString);
		}

		// Dereferences the node's host certificate without a null check, so a node with no
		// certificate makes this call throw, and generateUpdateResponse turns that into a
		// DataAccessResourceFailureException. The signature algorithm is chosen from the node's
		// trimmed driver version.
		return IDriverUtil.generateSignedEncryptedString(
				updateElementString.getBytes(), node.getIHostCertificate()
						.getPublicKey(), portal.getActivationKey(),
				CidConstants.getSignatureAlgorithmForVersion(CidConstants.trimVersion(driverVersion)));
	}

	/**
	 * Always appends a healthReport element. It stays empty when the node has no health result or
	 * when no public key can be found.
	 */
	private void appendHealthReport(Document doc, Portal portal, Node node)
			throws TransformerException, BadPaddingException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, SignatureException,
			ParserConfigurationException {
		Element healthReportElement = doc
				.createElement(HEALTH_REPORT_ELEMENT_NAME);

		// Only a node that has a health check result gets encrypted content.
		if (node.getHealthCheckResult() != null) {

			PublicKey nodePublicKey = null;

			// The key from the issued host certificate takes precedence, and the pending
			// certificate request is used only when there is no certificate.
			if (node.getIHostCertificate() != null) {
				nodePublicKey = node.getIHostCertificate().getPublicKey();
			} else if (node.getIHostCertificateRequest() != null) {
				try {
					nodePublicKey = node.getIHostCertificateRequest()
							.getPublicKey();
				} catch (NoSuchProviderException e) {
					// The exception is logged and the key stays null, so execution reaches the
					// warning below and the report is sent empty instead of failing the response.
					this.error("Error", e);
				}
			}

			// Unlike software elements, the health report is encrypted with the utility's overload
			// that takes no signature algorithm argument.
			if (nodePublicKey != null) {
				healthReportElement.setTextContent(IDriverUtil
						.generateSignedEncryptedString(
								new HealthCheckResultXmlSerializableAdapter(
										node.getHealthCheckResult()).toXml()
										.getBytes(), nodePublicKey, portal
										.getActivationKey()));
			} else {
				this.warn("Node has no public key available.  Cannot encrypt health report for result");
			}
		}

		doc.getDocumentElement().appendChild(healthReportElement);
	}

	/**
	 * Child order under the update element is fixed: software elements, then healthReport, then
	 * cert when given. Any exception, checked or not, is wrapped in
	 * DataAccessResourceFailureException, so this method never returns null.
	 */
	@Override
	public String generateUpdateResponse(Portal portal, Node node,
			UpdateRequest request, String updatedCertificate)
			throws DataAccessException {
		String response = null;

		try {
			Document doc = XMLUtil.createDocument();
			Element updateElement = doc
					.createElement(UPDATE_ELEMENT_TOKEN_NAME);

			// Clear cache is read from the node's own config every time, whichever config decides
			// software updates below.
			if (IdentityOption.CLEAR_CACHE.isSet(node.getIHostConfig())) {
				updateElement.setAttribute(
						UPDATE_ELEMENT_CLEAR_CACHE_ATTRIBUTE_NAME,
						Boolean.TRUE.toString());
			}

			// This must come before the append helpers, because they add their children through
			// getDocumentElement, which stays null until the update element is attached.
			doc.appendChild(updateElement);

			// When the node ignores global driver changes, its own config decides software
			// updates; otherwise the portal default does.
			int driverConfig = (node.isIgnoreGlobalDriverChanges()) ? node
					.getIHostConfig() : portal.getDefaultIHostConfig();

			if (IdentityOption.SOFTWARE_UPDATE.isSet(driverConfig)) {
				this.appendSoftwareElements(doc, portal, node, request);
			}

			this.appendHealthReport(doc, portal, node);

			// An undefined certificate string adds no cert element, so the node keeps its current
			// certificate.
			if (StringUtil.defined(updatedCertificate)) {
				Element certElement = doc.createElement(CERT_ELEMENT_TOKEN_NAME);
				certElement.setTextContent(updatedCertificate);
				updateElement.appendChild(certElement);
			}

			response = XMLUtil.toString(doc);

		} catch (Exception e) {
			// Callers only have to handle Spring's data access hierarchy, with the XML or crypto
			// failure kept as the cause.
			throw new DataAccessResourceFailureException(
					"Failed to generate update response XML", e);
		}

		return response;
	}

	/**
	 * Runs on the scheduled executor and holds its own type-to-name maps, which only it touches.
	 * Its work is to refresh the outer class's descriptor cache.
	 */
	private class SoftwareComponentMonitorRunnable implements Runnable {

		/**
		 * Maps each driver type to the first component found with a matching package, and keeps
		 * that entry across runs.
		 */
		private Map<DriverType, String> typeComponentNameMap = new HashMap<DriverType, String>();
		/**
		 * Parallel to the component map: records the package name that was matched, so only that
		 * package of the component is used for the type.
		 */
		private Map<DriverType, String> typePackageNameMap = new HashMap<DriverType, String>();

		/**
		 * Goes through all of the software components in the driver packs
		 * group and if any of their packages represent a driver package, then
		 * add them to the maps
		 */
		private void initializeSoftwareComponentNames() {

			if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
				V2UpdateResponseStrategy.this
						.debug("Initializing software component names");
			}

			// Read again on every triggered run, but existing map entries are never replaced, so a
			// later component for an already assigned type only produces a warning.
			Collection<SoftwareComponentDescriptor> driverPackComponents = V2UpdateResponseStrategy.this
					.getSoftwareComponentsDao().getSoftwareComponentDescriptors(getDriverPacksGroupName());

			for (SoftwareComponentDescriptor scd : driverPackComponents) {

				for (SoftwarePackage swPackage : scd.getPackages()) {

					String packageName = swPackage.getPackageName();

					if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
						V2UpdateResponseStrategy.this.debug("Checking package "
								+ packageName + ", component: "
								+ scd.getComponentName());
					}

					DriverType driverType = null;

					// Matching is by substring and is case sensitive, and the first match wins. So
					// win32-drivers is tested before windows-drivers, and 10Zig and LeTOS must
					// keep their exact capitals.
					if (packageName.indexOf("win32-drivers") >= 0) {
						if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
							V2UpdateResponseStrategy.this
									.debug("Found windows terminal server driver pack component");
						}
						driverType = DriverType.WIN32_TDI;
					} else if (packageName.indexOf("win64-drivers") >= 0) {
						if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
							V2UpdateResponseStrategy.this
									.debug("Found windows 64 server driver pack component");
						}
						driverType = DriverType.WIN64;
					} else if (packageName.indexOf("windows-drivers") >= 0) {
						if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
							V2UpdateResponseStrategy.this
									.debug("Found windows server driver pack component");
						}
						driverType = DriverType.WIN32;
					} else if (packageName.indexOf("nps32-drivers") >= 0) {
						if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
							V2UpdateResponseStrategy.this
									.debug("Found nps32 server driver pack component");
						}
						driverType = DriverType.NPS32;
					} else if (packageName.indexOf("nps64-drivers") >= 0) {
						if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
							V2UpdateResponseStrategy.this
									.debug("Found nps64 server driver pack component");
						}
						driverType = DriverType.NPS64;
					} else if (packageName.indexOf("rhel4-drivers") >= 0) {
						if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
							V2UpdateResponseStrategy.this
									.debug("Found RHEL4 server driver pack component");
						}
						driverType = DriverType.RHEL4;
					} else if (packageName.indexOf("centos5-drivers") >= 0) {
						if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
							V2UpdateResponseStrategy.this
									.debug("Found CENTOS5 server driver pack component");
						}
						driverType = DriverType.CENTOS5;
					} else if (packageName.indexOf("centos6-drivers") >= 0) {
						if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
							V2UpdateResponseStrategy.this
									.debug("Found CENTOS6 server driver pack component");
						}
						driverType = DriverType.CENTOS6;
					} else if (packageName.indexOf("sles10-drivers") >= 0) {
						if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
							V2UpdateResponseStrategy.this
									.debug("Found SuSE server driver pack component");
						}
						driverType = DriverType.SLES10;
					} else if (packageName.indexOf("ubuntu10-drivers") >= 0) {
						if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
							V2UpdateResponseStrategy.this
									.debug("Found Ubuntu 10.x server driver pack component");
						}
						driverType = DriverType.UBUNTU10;
					} else if (packageName.indexOf("osx-drivers") >= 0) {
						if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
							V2UpdateResponseStrategy.this
									.debug("Found OS X server driver pack component");
						}
						driverType = DriverType.OSX;
		            } else if (packageName.indexOf("igel-drivers") >= 0) {
			            if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
				              V2UpdateResponseStrategy.this.debug("Found IGEL driver pack component");
			            }
			            driverType = DriverType.IGEL;
		            } else if (packageName.indexOf("10Zig-drivers") >= 0) {
			            if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
				              V2UpdateResponseStrategy.this.debug("Found 10Zig driver pack component");
			            }
			            driverType = DriverType.TENZIG;
		            } else if (packageName.indexOf("stratodesk-drivers") >= 0) {
			            if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
				              V2UpdateResponseStrategy.this.debug("Found Stratodesk driver pack component");
			            }
			            driverType = DriverType.STRATODESK;
			        } else if (packageName.indexOf("LeTOS-drivers") >= 0) {
			            if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
			              V2UpdateResponseStrategy.this.debug("Found LeTOS driver pack component");
			            }
			            driverType = DriverType.LETOS;
	                } else {
						V2UpdateResponseStrategy.this
								.warn("Unknown driver pack: "
										+ scd.getComponentName());
					}
					// Once a type has a component, later matches for that type are ignored. This
					// holds even on later runs, because neither map is ever cleared.
					if (driverType != null) {
						if (!this.typeComponentNameMap.containsKey(driverType)) {
							if (V2UpdateResponseStrategy.this
									.isTraceEnabled()) {
								V2UpdateResponseStrategy.this
										.trace("Associating driver type "
												+ driverType
												+ " with component "
												+ scd.getComponentName()
												+ ", package "
												+ swPackage.getPackageName());
							}
							this.typeComponentNameMap.put(driverType,
									scd.getComponentName());
							this.typePackageNameMap.put(driverType,
									swPackage.getPackageName());
						} else {
							V2UpdateResponseStrategy.this
									.warn("Component already assigned for driver type: "
											+ driverType);
						}
					}
				}

			}
		}

		/**
		 * Plain string concatenation. For example, prefix dl/ and file a.msi give dl/a.msi.
		 */
		private String getUrlForBrandedDriver(BrandedDriver driver)
				throws MalformedURLException {
			if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
				V2UpdateResponseStrategy.this.debug("Getting URL for driver: "
						+ driver);
			}

			return V2UpdateResponseStrategy.this.getDriverUrlPrefix()
					+ driver.getFilename();
		}

		/**
		 * Adds one descriptor per branded driver of an installed package, all carrying the package
		 * version and the component name as title. Returns the last descriptor added, or null when
		 * the package is not installed or has no branded drivers.
		 */
		private DriverSoftwareUpdateDescriptor addSoftwarePackageToDriverSoftwareUpdateDescriptors(
				String componentName,
				SoftwarePackage swPackage,
				Collection<DriverSoftwareUpdateDescriptor> swDescriptors)
				throws MalformedURLException {
			
			DriverSoftwareUpdateDescriptor drvSwUpDesc = null;
			
			// status 1 means the package is installed
			if (swPackage.getStatus() == 1) {

				if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
					V2UpdateResponseStrategy.this.debug("Software package "
							+ swPackage + " is installed.  Getting branded drivers." );
				}

				Collection<BrandedDriver> packageDrivers = V2UpdateResponseStrategy.this
						.getBrandedDriverDao().getBrandedDrivers(
								swPackage.getPackageName());
				
				if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
					V2UpdateResponseStrategy.this.debug("Found drivers " + packageDrivers + " for software package" );
				}

				// The descriptor name is the branded file name, which getUpdateName may later
				// rewrite for nodes on 5.0.2-1.
				for (BrandedDriver br : packageDrivers) {

					drvSwUpDesc = new DriverSoftwareUpdateDescriptor();
					drvSwUpDesc.setName(br.getFilename());
					drvSwUpDesc.setTitle(componentName);
					drvSwUpDesc.setVersion(swPackage.getVersion());
					drvSwUpDesc.setUrl(getUrlForBrandedDriver(br));

					if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
						V2UpdateResponseStrategy.this
								.debug("Created DriverSoftwareUpdateDescriptor: "
										+ drvSwUpDesc);
					}

					swDescriptors.add(drvSwUpDesc);
				}
			}
			
			return drvSwUpDesc;
		}

		/**
		 * Returns at the first installed package. An empty array returns false.
		 */
		private boolean atLeastOneSoftwarePackageInstalled(
				SoftwarePackage[] softwarePackages) {
			boolean oneInstalled = false;
			for (SoftwarePackage swPackage : softwarePackages) {
				if (swPackage.getStatus() == 1) {
					oneInstalled = true;
					break;
				}
			}

			return oneInstalled;
		}

		/**
		 * Goes through the driver pack components mapped to each driver type,
		 * obtains the branded drivers of their installed packages, and puts the
		 * resulting driver software descriptors in the map that is consulted
		 * when update responses are generated.
		 * 
		 * @throws MalformedURLException
		 */
		private void updateDriverSoftwareDescriptors()
				throws MalformedURLException {

			if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
				V2UpdateResponseStrategy.this
						.debug("Updating driver software descriptors");
			}

			// Holding the lock through clear and repopulate means request threads block for the
			// whole rebuild and never see a partly built map.
			synchronized (V2UpdateResponseStrategy.this.driverTypeUpdateDescriptorMap) {

				V2UpdateResponseStrategy.this.driverTypeUpdateDescriptorMap
						.clear();

				String componentName = null;
		
				
				Collection<DriverSoftwareUpdateDescriptor> driverUpdateDescriptors = null;
				SoftwareComponentDescriptor descriptor = null;

				// Only types that initializeSoftwareComponentNames mapped to a component are
				// looked up. Every other type gets no entry and so receives no upgrades.
				for (DriverType driverType : DriverType.values()) {

					if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
						V2UpdateResponseStrategy.this
								.debug("Updating driver information for type: "
										+ driverType);
					}

					componentName = this.typeComponentNameMap.get(driverType);
					// A fresh list for each type, so lists from the previous rebuild that callers
					// may still hold stay untouched.
					driverUpdateDescriptors = new ArrayList<DriverSoftwareUpdateDescriptor>();

					if (componentName != null) {
						descriptor = V2UpdateResponseStrategy.this
								.getSoftwareComponentsDao()
								.getSoftwareComponentDescriptor(componentName);
						
						if (descriptor != null) {

							if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
								V2UpdateResponseStrategy.this
										.debug("Retrieved component descriptor: "
												+ descriptor);
							}

							// The component must have some installed package, and each matching
							// package's own status is checked again when it is added.
							if (descriptor.getPackages() != null
									&& this
											.atLeastOneSoftwarePackageInstalled(descriptor
													.getPackages())) {

								if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
									V2UpdateResponseStrategy.this.debug( "Component has at least one installed package" );
								}

								for (SoftwarePackage swPackage : descriptor
										.getPackages()) {

									// Of the component's packages, only the one recorded for this
									// type contributes, so other packages in the same component
									// are ignored here.
									if ( typePackageNameMap.get( driverType ) != null && typePackageNameMap.get( driverType ).equals( swPackage.getPackageName()) ) {										
										this.addSoftwarePackageToDriverSoftwareUpdateDescriptors(descriptor.getComponentName(), swPackage, driverUpdateDescriptors	);
									}
								}
							}
						}

						// Empty lists are not stored, so getSoftwareInformationForNode returns
						// null for that type.
						if ( driverUpdateDescriptors.size() == 0 ) {
							if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
								V2UpdateResponseStrategy.this.debug( "No packages found for driver type: " + driverType );
							}
						} else {
							V2UpdateResponseStrategy.this.driverTypeUpdateDescriptorMap.put(driverType, driverUpdateDescriptors);
						}
					}
				}
			}
		}

		/**
		 * Returns the newest modification time among the existing files. It returns 0 when none
		 * exist, and then no rebuild ever starts. An unset status files property makes split
		 * throw, and run logs the error.
		 */
		private long getNewestStatusFileChangeTimeMs() {
			long maxModifiedTime = 0;

			String[] statusFiles = V2UpdateResponseStrategy.this
					.getStatusFiles().split(",");

			File file = null;

			for (String filename : statusFiles) {
				if (V2UpdateResponseStrategy.this.isTraceEnabled()) {
					V2UpdateResponseStrategy.this
							.trace("Getting last modified time for file: "
									+ filename);
				}

				file = new File(filename);

				// Missing paths and directories are skipped with a warning instead of failing the
				// scan.
				if (file.exists() && file.isFile()) {
					if (V2UpdateResponseStrategy.this.isTraceEnabled()) {
						V2UpdateResponseStrategy.this.trace("File " + file
								+ " last modified at: " + file.lastModified()
								+ ", previous status modified time is: "
								+ V2UpdateResponseStrategy.this
										.lastStatusFileChange);
					}
					maxModifiedTime = Math.max(maxModifiedTime,
							file.lastModified());
				} else {
					V2UpdateResponseStrategy.this.warn("Status file "
							+ filename
							+ " doesn't exist or isn't a file.  Ignoring");
				}
			}

			return maxModifiedTime;
		}

		/**
		 * Each tick compares file times. For example, a stored 1000 and a newest file at 2000
		 * trigger a full rescan, while 2000 against 2000 does nothing.
		 */
		public void run() {
			try {
				long curMaxLastModifiedTime = this
						.getNewestStatusFileChangeTimeMs();

				if (V2UpdateResponseStrategy.this.isTraceEnabled()) {
					V2UpdateResponseStrategy.this
							.trace("Last status change time: "
									+ V2UpdateResponseStrategy.this
											.lastStatusFileChange
									+ ", current last modified time of status file: "
									+ curMaxLastModifiedTime);
				}

				if (curMaxLastModifiedTime > V2UpdateResponseStrategy.this
						.lastStatusFileChange) {
					if (V2UpdateResponseStrategy.this.isDebugEnabled()) {
						V2UpdateResponseStrategy.this
								.debug("Status files have changed since last check.  Updating driver information");
					}
					this.initializeSoftwareComponentNames();
					this.updateDriverSoftwareDescriptors();
					// Stored only after both steps succeed, so a failed rebuild is tried again on
					// the next tick.
					V2UpdateResponseStrategy.this.lastStatusFileChange = curMaxLastModifiedTime;
				}
			} catch (Exception e) {
				// Catching here stops the exception from reaching the executor, which would
				// otherwise cancel every later run of this task.
				V2UpdateResponseStrategy.this.error(
						"Error updating driver pack information", e);
			}
		}
	}

	public BrandedDriverDao getBrandedDriverDao() {
		return brandedDriverDao;
	}

	public void setBrandedDriverDao(BrandedDriverDao brandedDriverDao) {
		this.brandedDriverDao = brandedDriverDao;
	}

	public String getDriverUrlPrefix() {
		return driverUrlPrefix;
	}

	public void setDriverUrlPrefix(String driverUrlPrefix) {
		this.driverUrlPrefix = driverUrlPrefix;
	}

	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	public void setScheduledExecutorService(
			ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}

	/**
	 * Read by the monitor task on each run, so the value can change without a restart.
	 */
	public String getStatusFiles() {
		return statusFiles;
	}

	public void setStatusFiles(String statusFiles) {
		this.statusFiles = statusFiles;
	}
}
