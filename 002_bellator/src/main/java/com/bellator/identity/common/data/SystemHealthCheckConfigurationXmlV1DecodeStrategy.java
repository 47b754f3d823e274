/*
 * Converts a DOM document of health-check settings into a SystemHealthCheckConfiguration, building
 * every object through the injected DataObjectFactory. decodeXml reads the first HealthOptions
 * element for the check interval, last-modified time and enabled flag. It then reads each OS
 * element, mapping its type to a numeric id and each HealthLevel inside it ("low", "medium",
 * "high" to 1, 2, 3) to a level configuration. A level's child elements are dispatched by tag name
 * to antivirus, antispyware, firewall, remediation and OS-patch decoders, and the antivirus and
 * antispyware decoders share one scanning decoder that takes the attribute names as parameters.
 * Once an OS's levels are read, each level's remediation settings are moved up one level.
 */
package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.net.CidrBlock;
import com.bellator.common.net.IpRange;
import com.bellator.common.util.StringUtil;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SystemHealthCheckConfigurationXmlV1DecodeStrategy extends
		LoggingObject implements
		SystemHealthCheckConfigurationXmlDecodeStrategy {

	/**
	 * Set through setDataObjectFactory; every decoder creates its result objects from it, so it
	 * must be set before decodeXml is called.
	 */
	private DataObjectFactory dataObjectFactory;

	/**
	 * Reads the AS-prefixed attributes and collects every descendant "AS" element as a product
	 * definition.
	 */
	private AntiSpywareHealthCheckComponent decodeAntiSpywareHealthConfiguration(
			Element asRoot) {
		AntiSpywareHealthCheckComponent ascRoot = dataObjectFactory
				.createAntiSpywareHealthCheckComponent();

		decodeScanningComponentHealthConfiguration(asRoot, ascRoot,
				"ASActive", "ASRTPActive", "ASThreat", "ASlastscan",
				"ASlastupdate", "AS");

		return ascRoot;
	}

	/**
	 * Same as the antispyware decoder, using the AV-prefixed attributes and descendant "AV"
	 * product elements.
	 */
	private AntiVirusHealthCheckComponent decodeAntiVirusHealthConfiguration(
			Element avRoot) {
		AntiVirusHealthCheckComponent avcComp = dataObjectFactory
				.createAntiVirusHealthCheckComponent();

		decodeScanningComponentHealthConfiguration(avRoot, avcComp, "AVActive",
				"AVRTPActive", "AVThreat", "AVlastscan", "AVlastupdate", "AV");

		return avcComp;
	}

	private FirewallHealthCheckComponent decodeFirewallHealthConfiguration(
			Element fwRoot) {
		FirewallHealthCheckComponent fwConfig = dataObjectFactory
				.createFirewallHealthCheckComponent();

		// The active flag is set only when FWActive is present; otherwise the factory's default
		// stays.
		if (fwRoot.hasAttribute("FWActive")) {
			fwConfig.setActive(Boolean.valueOf(fwRoot.getAttribute("FWActive")));
		}

		// Gives null rather than an empty list when the table has no "FW" descendants.
		fwConfig.setHealthProductDefinitions(decodeProductDefinitionList(fwRoot
				.getElementsByTagName("FW")));

		return fwConfig;
	}

	/**
	 * Only direct children are examined; tag names that match no branch are skipped, and a
	 * repeated tag replaces the component set by the earlier one.
	 */
	private HealthLevelConfiguration decodeHealthLevelConfiguration(
			Element healthLevelRoot) {
		HealthLevelConfiguration healthLevelConfig = dataObjectFactory
				.createHealthLevelConfiguration();
		NodeList children = healthLevelRoot.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Every child node is cast to Element, so the level element must hold only element
			// children, with no text, whitespace or comment nodes between them.
			Element healthLevelChild = (Element) children.item(i);
			if (healthLevelChild.getNodeName().equals("AVTable")) {
				healthLevelConfig
						.setAntiVirusHealthCheckComponent(decodeAntiVirusHealthConfiguration(healthLevelChild));
			} else if (healthLevelChild.getNodeName().equals("ASTable")) {
				healthLevelConfig
						.setAntiSpywareHealthCheckComponent(decodeAntiSpywareHealthConfiguration(healthLevelChild));
			} else if (healthLevelChild.getNodeName().equals("FWTable")) {
				healthLevelConfig
						.setFirewallHealthCheckComponent(decodeFirewallHealthConfiguration(healthLevelChild));
			} else if (healthLevelChild.getNodeName().equals("HealthResult")) {
				healthLevelConfig
						.setRemediationHealthCheckComponent(decodeRemediationConfiguration(healthLevelChild));
			} else if (healthLevelChild.getNodeName().equals("OSPatch")) {
				healthLevelConfig
						.setOsPatchHealthCheckComponent(decodeOsPatchConfiguration(healthLevelChild));
			}
		}

		return healthLevelConfig;
	}

	private OsPatchHealthCheckComponent decodeOsPatchConfiguration(Element parent) {
		OsPatchHealthCheckComponent osPatchConfig = getDataObjectFactory()
				.createOsPatchHealthCheckComponent();

		// When StringUtil.defined rejects the attribute value, the requirement defaults to false
		// instead of being parsed.
		osPatchConfig.setAutoUpdateRequired(StringUtil.defined(parent.getAttribute("autoUpdates")) ? Boolean
				.parseBoolean(parent.getAttribute("autoUpdates")) : false);
		osPatchConfig.setPatchesAppliedRequired(StringUtil.defined(parent.getAttribute("patchesApplied")) ? Boolean
				.parseBoolean(parent.getAttribute("patchesApplied")) : false);

		return osPatchConfig;
	}

	private void decodeHealthOptions(Element docRoot,
			SystemHealthCheckConfiguration sysHealthConfig) {
		// Searches all descendants and uses only the first match; any further HealthOptions
		// elements are ignored.
		NodeList healthOptionsElementList = docRoot
				.getElementsByTagName("HealthOptions");
		if (healthOptionsElementList.getLength() == 0) {
			throw new IllegalArgumentException("HealthOptions element missing");
		}

		Element healthOptionsElement = (Element) healthOptionsElementList
				.item(0);
		if (!healthOptionsElement.hasAttribute("CheckInterval")) {
			throw new IllegalArgumentException(
					"Missing required attribute: CheckInterval");
		}

		if (!healthOptionsElement.hasAttribute("CheckInterval")) {
			throw new IllegalArgumentException(
					"CheckInterval required attribute missing");
		}

		int interval = Integer.parseInt(healthOptionsElement
				.getAttribute("CheckInterval"));
		// -1 marks an absent attribute so the fallback below can detect it.
		int mgrInterval = healthOptionsElement.hasAttribute("MgrInterval") ? Integer
				.parseInt(healthOptionsElement.getAttribute("MgrInterval"))
				: -1;
		int mgrIntervalUnit = healthOptionsElement
				.hasAttribute("MgrIntervalUnit") ? Integer
				.parseInt(healthOptionsElement.getAttribute("MgrIntervalUnit"))
				: -1;
		// Without MgrInterval, CheckInterval is used with unit 0, even if MgrIntervalUnit was
		// given; e.g. CheckInterval=30 alone gives interval 30, unit 0, while MgrInterval=5 with
		// MgrIntervalUnit=2 gives 5, 2.
		if (mgrInterval == -1) {
			mgrInterval = interval;
			mgrIntervalUnit = 0;
		}

		// A zero or negative interval, e.g. MgrInterval="0", leaves the configuration's interval
		// and unit as the factory created them.
		if (mgrInterval > 0) {
			sysHealthConfig.setInterval(mgrInterval);
			sysHealthConfig.setIntervalUnit(mgrIntervalUnit);
		}
		if (healthOptionsElement.hasAttribute("LastModifyTime")) {
			// LastModifyTime is read as seconds since the epoch and multiplied in long arithmetic
			// to get milliseconds, e.g. 1000 becomes 1,000,000 ms.
			sysHealthConfig.setLastModifiedTime(new Date(Long
					.parseLong(healthOptionsElement
							.getAttribute("LastModifyTime")) * 1000L));
		}
		if (healthOptionsElement.hasAttribute("active")) {
			sysHealthConfig.setEnabled(Boolean
					.parseBoolean(healthOptionsElement.getAttribute("active")));
		}
	}

	private OsHealthCheckConfiguration decodeOsHealthConfiguration(
			Element osRoot) {
		OsHealthCheckConfiguration osHealthConfig = dataObjectFactory
				.createOsHealthCheckConfiguration();

		// getElementsByTagName matches all descendants, not only direct children of the OS
		// element.
		NodeList healthLevels = osRoot.getElementsByTagName("HealthLevel");
		for (int i = 0; i < healthLevels.getLength(); i++) {
			Element healthLevelRoot = (Element) healthLevels.item(i);

			if (!healthLevelRoot.hasAttribute("name")) {
				throw new IllegalArgumentException(
						"Required attribute name for HealthLevel element is missing");
			}

			// The name is mapped before the level is decoded, so an unknown name fails before any
			// of its children are read.
			int healthLevelId = getHealthLevelIdForName(healthLevelRoot
					.getAttribute("name"));

			HealthLevelConfiguration healthLevelConfig = decodeHealthLevelConfiguration(healthLevelRoot);
			if (healthLevelConfig != null) {
				osHealthConfig.setHealthLevelConfiguration(healthLevelId,
						healthLevelConfig);
			}
		}

		// Move each level's remediation settings up to the next higher level
		for (int i = 2; i >= 1; i--) {
			HealthLevelConfiguration healthConfig = osHealthConfig
					.getHealthLevelConfiguration(i);
			if (healthConfig != null
					&& healthConfig.getRemediationHealthCheckComponent() != null) {
				HealthLevelConfiguration parentConfig = osHealthConfig
						.getHealthLevelConfiguration(i + 1);
				// If the next level up was not in the document, an empty level is created to
				// receive the moved remediation.
				if (parentConfig == null) {
					parentConfig = dataObjectFactory
							.createHealthLevelConfiguration();
					osHealthConfig.setHealthLevelConfiguration(i + 1,
							parentConfig);
				}

				parentConfig.setRemediationHealthCheckComponent(healthConfig
						.getRemediationHealthCheckComponent());
				healthConfig.setRemediationHealthCheckComponent(null);

				// Once its remediation has moved, low is always removed, while medium is removed
				// only when it has no antivirus, antispyware or firewall component. An OS-patch
				// component does not prevent medium's removal. If medium is removed, low's
				// remediation then goes into a newly created medium level.
				if (i == 1
						|| ((healthConfig.getAntiVirusHealthCheckComponent() == null)
								&& (healthConfig
										.getAntiSpywareHealthCheckComponent() == null) && (healthConfig
								.getFirewallHealthCheckComponent() == null))) {
					osHealthConfig.getHealthLevelConfigurations().remove(
							new Integer(i));
				}
			}
		}

		return osHealthConfig;
	}

	/**
	 * Each OS element must carry a type attribute, and the decoded configuration is stored under
	 * the id that type maps to.
	 */
	private void decodeOsHealthConfigurations(NodeList osList,
			SystemHealthCheckConfiguration sysHealthConfig) {
		for (int i = 0; i < osList.getLength(); i++) {
			Element osElement = (Element) osList.item(i);

			if (!osElement.hasAttribute("type")) {
				throw new IllegalArgumentException(
						"Required attribute type for OS element is missing");
			}

			int osId = getOsIdForName(osElement.getAttribute("type"));
			sysHealthConfig.setConfigurationForOs(osId,
					decodeOsHealthConfiguration(osElement));
		}
	}

	private HealthProductDefinition decodeProductDefinition(Element prodDefRoot) {
		HealthProductDefinition healthProd = dataObjectFactory
				.createHealthProductDefinition();

		// vendor is required, while name and version are read with getAttribute, which under DOM
		// gives an empty string when the attribute is absent.
		if (!prodDefRoot.hasAttribute("vendor")) {
			throw new IllegalArgumentException(
					"Missing required attribute: vendor");
		}

		healthProd.setVendor(prodDefRoot.getAttribute("vendor"));
		healthProd.setName(prodDefRoot.getAttribute("name"));
		healthProd.setVersion(prodDefRoot.getAttribute("version"));

		return healthProd;
	}

	/**
	 * Gives null for a null or empty node list, so callers store null product definitions rather
	 * than an empty list.
	 */
	private List decodeProductDefinitionList(NodeList elementList) {
		List productList = null;

		if (elementList != null && elementList.getLength() != 0) {
			productList = new ArrayList(elementList.getLength());

			for (int i = 0; i < elementList.getLength(); i++) {
				productList.add(decodeProductDefinition((Element) elementList
						.item(i)));
			}
		}

		return productList;
	}

	private RemediationHealthCheckComponent decodeRemediationConfiguration(
			Element remedRoot) {
		RemediationHealthCheckComponent remedConfig = dataObjectFactory
				.createRemediationHealthCheckComponent();

		// As with health levels, every child node is cast to Element, so only element children may
		// appear here.
		NodeList remedChildren = remedRoot.getChildNodes();
		for (int i = 0; i < remedChildren.getLength(); i++) {
			Element remedChild = (Element) remedChildren.item(i);

			if (remedChild.getNodeName().equals("Message")) {
				// A Message without a PopUp attribute is skipped entirely, including its text.
				if (remedChild.hasAttribute("PopUp")) {
					remedConfig.setUserMessagePopupEnabled(Boolean
							.valueOf(remedChild.getAttribute("PopUp")));

					NodeList userMessageChildren = remedChild.getChildNodes();

					// Only the first text child is considered; if StringUtil.defined rejects it,
					// no message is set and later text nodes are not examined.
					for (int j = 0; j < userMessageChildren.getLength(); j++) {
						Node childNode = userMessageChildren.item(j);
						if (childNode instanceof Text) {
							if (StringUtil.defined(((Text) childNode).getData())) {
								remedConfig
										.setUserMessage(((Text) childNode)
												.getData());
							}

							break;
						}
					}
				}
			} else if (remedChild.getNodeName().equals("Browser")) {
				if (remedChild.hasAttribute("PopUp")) {
					remedConfig
							.setAutomaticUrlRedirectionEnabled(Boolean
									.valueOf(remedChild.getAttribute("PopUp")));
				}

				// The url attribute must parse as a java.net.URL; a MalformedURLException is
				// rethrown as IllegalArgumentException with the original as its cause.
				if (remedChild.hasAttribute("url")) {
					try {
						remedConfig.setRedirectionUrl(new URL(remedChild
								.getAttribute("url")));
					} catch (MalformedURLException e) {
						IllegalArgumentException e2 = new IllegalArgumentException(
								"Invalid popup URL");
						e2.initCause(e);
						throw e2;
					}
				}
			} else if (remedChild.getNodeName().equals("RestrictIP")) {
				NodeList ipChildren = remedChild.getChildNodes();

				// Parsing starts only when a text child exists, but the address comes from the
				// element's attributes, not from that text.
				for (int j = 0; j < ipChildren.getLength(); j++) {
					Node childNode = ipChildren.item(j);
					if (childNode instanceof Text) {
						Collection ipList = remedConfig
								.getAllowableIpAddresses();
						// The allowable-address collection is created on first use and shared by
						// all RestrictIP elements in this result.
						if (ipList == null) {
							ipList = new ArrayList();
							remedConfig.setAllowableIpAddresses(ipList);
						}

						Object sourceObj = null;
						IpRange ipRange;

						try {
							// Attributes are tried in the order ip, ipRange, cidr, and only the
							// first one StringUtil.defined accepts is used.
							if (StringUtil.defined(remedChild
									.getAttribute("ip"))) {
								// InetAddress.getByName accepts literal addresses and may perform
								// a DNS lookup for host names, which is why UnknownHostException
								// is caught.
								ipRange = new IpRange(InetAddress
										.getByName(remedChild
												.getAttribute("ip")));
							} else if (StringUtil.defined(remedChild
									.getAttribute("ipRange"))) {
								String minMaxIp[] = remedChild.getAttribute(
										"ipRange").split("-");
								ipRange = new IpRange(
										InetAddress.getByName(minMaxIp[0]),
										InetAddress.getByName(minMaxIp[1]));
							} else if (StringUtil.defined(remedChild
									.getAttribute("cidr"))) {
								ipRange = new IpRange(new CidrBlock(remedChild
										.getAttribute("cidr")));
							} else {
								throw new IllegalArgumentException(
										"Don't know how to interpret IP element");
							}

							ipList.add(ipRange);
						} catch (UnknownHostException e) {
							IllegalArgumentException e2 = new IllegalArgumentException(
									"Invalid qurantine address");
							e2.initCause(e);
							throw e2;
						}

						// The loop stops after the first text child, so each RestrictIP element
						// adds at most one range.
						break;
					}
				}
			}
		}

		return remedConfig;
	}

	/**
	 * Parameterised by attribute and element names so that the antivirus and antispyware tables
	 * share one decoding path; each flag is set only when its attribute is present.
	 */
	private void decodeScanningComponentHealthConfiguration(Element scanRoot,
			ScanningHealthCheckComponent comp, String activeAttributeName,
			String rtpAttributeName, String threatAttributeName,
			String lastScanAttributeName, String lastUpdateAttributeName,
			String productTableElementName) {
		if (scanRoot.hasAttribute(activeAttributeName)) {
			comp.setActive(Boolean.valueOf(scanRoot
					.getAttribute(activeAttributeName)));
		}

		if (scanRoot.hasAttribute(rtpAttributeName)) {
			comp.setRealTimeProtectionEnabled(Boolean.valueOf(scanRoot
					.getAttribute(rtpAttributeName)));
		}

		if (scanRoot.hasAttribute(threatAttributeName)) {
			comp.setLastScanCleanRequired(Boolean.valueOf(scanRoot
					.getAttribute(threatAttributeName)));
		}

		// The Mgr overrides are read only when the base attribute exists, and the Mgr attribute
		// names are the same for both tables. E.g. ASlastscan=7 alone gives 7 with unit 0, and
		// adding MgrLastScanInterval=3 with MgrLastScanIntervalUnit=1 gives 3 with unit 1.
		if (scanRoot.hasAttribute(lastScanAttributeName)) {
			int timeSinceLastScan = Integer.parseInt(scanRoot
					.getAttribute(lastScanAttributeName));
			int timeSinceLastScanUnit = 0;
			if (scanRoot.hasAttribute("MgrLastScanInterval")) {
				timeSinceLastScan = Integer.parseInt(scanRoot
						.getAttribute("MgrLastScanInterval"));
				// When the Mgr interval is present, its unit attribute must also hold an integer,
				// or parseInt throws NumberFormatException.
				timeSinceLastScanUnit = Integer.parseInt(scanRoot
						.getAttribute("MgrLastScanIntervalUnit"));
			}

			comp.setMaximumTimeSinceLastScan(timeSinceLastScan);
			comp.setMaximumTimeUnitSinceLastScan(timeSinceLastScanUnit);
		}

		if (scanRoot.hasAttribute(lastUpdateAttributeName)) {
			int timeSinceLastUpdate = Integer.parseInt(scanRoot
					.getAttribute(lastUpdateAttributeName));
			int timeSinceLastUpdateUnit = 0;
			if (scanRoot.hasAttribute("MgrLastUpdateInterval")) {
				timeSinceLastUpdate = Integer.parseInt(scanRoot
						.getAttribute("MgrLastUpdateInterval"));
				// The same rule holds for update intervals: MgrLastUpdateIntervalUnit must hold an
				// integer whenever MgrLastUpdateInterval is present.
				timeSinceLastUpdateUnit = Integer.parseInt(scanRoot
						.getAttribute("MgrLastUpdateIntervalUnit"));
			}

			comp.setMaximumTimeSinceDefinitionUpdate(timeSinceLastUpdate);
			comp.setMaximumTimeUnitSinceDefinitionUpdate(timeSinceLastUpdateUnit);
		}

		comp.setHealthProductDefinitions(decodeProductDefinitionList(scanRoot
				.getElementsByTagName(productTableElementName)));
	}

	/**
	 * @see com.bellator.identity.common.data.SystemHealthCheckConfigurationXmlDecodeStrategy#decodeXml(org.w3c.dom.Document)
	 */
	public SystemHealthCheckConfiguration decodeXml(Document doc) {
		// The check keeps the string concatenation from running when debug logging is off.
		if (isDebugEnabled()) {
			debug("Decoding: " + doc + ", factory: " + dataObjectFactory);
		}

		SystemHealthCheckConfiguration sysHealthConfig = dataObjectFactory
				.createSystemHealthCheckConfiguration();
		Element docRoot = doc.getDocumentElement();

		// Health options are decoded first, so a document without HealthOptions or CheckInterval
		// is rejected before any OS element is read.
		decodeHealthOptions(docRoot, sysHealthConfig);
		decodeOsHealthConfigurations(docRoot.getElementsByTagName("OS"),
				sysHealthConfig);

		return sysHealthConfig;
	}

	/**
	 * @return the dataObjectFactory
	 */
	public DataObjectFactory getDataObjectFactory() {
		return dataObjectFactory;
	}

	/**
	 * Maps level names case-sensitively to 3, 2 and 1; any other name, including null, raises
	 * IllegalArgumentException.
	 */
	private int getHealthLevelIdForName(String healthLevelName) {
		int healthLevelId = 0;
		if ("high".equals(healthLevelName)) {
			healthLevelId = 3;
		} else if ("medium".equals(healthLevelName)) {
			healthLevelId = 2;
		} else if ("low".equals(healthLevelName)) {
			healthLevelId = 1;
		} else {
			throw new IllegalArgumentException("Invalid health level name: "
					+ healthLevelName);
		}

		return healthLevelId;
	}

	/**
	 * Maps "windows", "osx" and "linux" case-sensitively to 0, 1 and 2; any other value raises
	 * IllegalArgumentException.
	 */
	private int getOsIdForName(String osName) {
		int osId = -1;

		if ("windows".equals(osName)) {
			osId = 0;
		} else if ("linux".equals(osName)) {
			osId = 2;
		} else if ("osx".equals(osName)) {
			osId = 1;
		} else {
			throw new IllegalArgumentException("Invalid OS type: " + osName);
		}

		return osId;
	}

	/**
	 * @see com.bellator.identity.common.data.SystemHealthCheckConfigurationXmlDecodeStrategy#setDataObjectFactory(com.bellator.identity.common.data.DataObjectFactory)
	 */
	public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
		this.dataObjectFactory = dataObjectFactory;
	}
}
