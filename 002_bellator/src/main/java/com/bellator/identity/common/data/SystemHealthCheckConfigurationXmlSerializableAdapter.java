/*
 * Builds an XML string from a system health-check configuration. toXml creates a document rooted
 * at tntHealthParams and appends a version element and a HealthOptions element. It then appends
 * one OS element for each non-null entry of the configuration's OS map. Each OS element holds
 * HealthLevel children, and these hold the AV, AS, firewall, OS patch and HealthResult
 * (remediation) sub-elements. All elements are built through appendElement, which drops any
 * attribute whose value is null. The includeNegativeOptions flag, fixed at construction, decides
 * whether disabled or unset settings are written as false or raw values, or left out as null.
 */
package com.bellator.identity.common.data;

import com.bellator.common.io.XmlSerializable;
import com.bellator.common.net.CidrBlock;
import com.bellator.common.net.IpRange;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.XMLUtil;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SystemHealthCheckConfigurationXmlSerializableAdapter is an XmlSerializable adapter for
 * a SystemHealthCheckConfiguration object. A SystemHealthCheckConfiguration object includes
 * a set of OsHealthCheckConfiguration objects, each of which encompasses configuration information
 * for a specific OS; therefore this particular XmlSerializableAdapter is used to serialize a SystemHealthCheckConfiguration
 * object as a set of sub-elements, with one of these sub-elements included for each OS configuration (and
 * the type attribute of each OS sub-element indicates the particular OS described). 
 */
public class SystemHealthCheckConfigurationXmlSerializableAdapter implements XmlSerializable
{
	private SystemHealthCheckConfiguration sysHealthConfig;
	/**
	 * When false, false-valued or non-positive settings become null attribute values and are
	 * dropped, and inactive components are skipped entirely; nothing changes it after
	 * construction.
	 */
	private boolean includeNegativeOptions;
	
	/**
	 * The constructor for this XmlSerializableAdapter requires a SystemHealthCheckConfiguration
	 * object for which it will provide XML serialization services.
	 * @param sysHealthConfig The {@link SystemHealthCheckConfiguration} object for which serialization services will be provided.
	 */
	public SystemHealthCheckConfigurationXmlSerializableAdapter(SystemHealthCheckConfiguration sysHealthConfig)
	{
		// Negative values are included by default.
		this(sysHealthConfig, true);
	}
	
	/**
	 * Creates an XmlSerializableAdapter for a SystemHealthCheckConfiguration object.
	 * @param sysHealthConfig The {@link SystemHealthCheckConfiguration} for which to create an XmlSerializableAdapter.
	 * @param includeNegativeValues Flag indicating whether XML elements are to be added for configuration properties that represent
	 * a non-selected value.  For example, does the XML representation of a SystemHealthCheckConfiguration include a sub-element
	 * with an indication that any firewall product is disallowed, or should this element be omitted (with the assumption
	 * that a disallowed firewall product is the default).
	 */
	public SystemHealthCheckConfigurationXmlSerializableAdapter(SystemHealthCheckConfiguration sysHealthConfig, boolean includeNegativeValues)
	{
		this.sysHealthConfig = sysHealthConfig;
		this.includeNegativeOptions = includeNegativeValues;
	}
	
	private void appendAntiSpywareHealthCheckConfiguration(Element parent, AntiSpywareHealthCheckComponent ascConfig)
	{
		// The anti-spyware and anti-virus writers share appendScanningHealthCheckComponent and
		// differ only in the element and attribute names they pass.
		appendScanningHealthCheckComponent(parent, ascConfig, "ASTable", "ASActive", "ASRTPActive", "ASThreat", "ASlastscan", "ASlastupdate", "AS");
	}
	
	private void appendAntiVirusHealthCheckConfiguration(Element parent, AntiVirusHealthCheckComponent avcConfig)
	{
		appendScanningHealthCheckComponent(parent, avcConfig, "AVTable", "AVActive", "AVRTPActive", "AVThreat", "AVlastscan", "AVlastupdate", "AV");
	}
	
	private void appendFirewallHealthCheckConfiguration(Element parent, FirewallHealthCheckComponent fhcComp)
	{
		// By operator precedence this is null OR (inactive AND negatives excluded), so an inactive
		// firewall is still written when negatives are included.
		if (fhcComp == null || !fhcComp.isActive() && !includeNegativeOptions)
			return;
		
		Element fwTableElement = appendElement(parent, "FWTable", null,
				new String[] { "FWActive" }, new String[] {
				Boolean.toString(fhcComp.isActive())
		});

		appendProductTable(fwTableElement, fhcComp.getHealthProductDefinitions(), "FW");
	}
	
	private void appendHealthOptions(Element parent)
	{
		// CheckInterval is the interval in minutes (interval 2, unit 2 gives 2 * 1440 = 2880),
		// LastModifyTime is getTime() divided by 1000 with integer truncation, and the raw
		// interval and unit follow. The active attribute is dropped when disabled and negatives
		// are excluded.
		appendElement(parent, "HealthOptions", null,
				new String[] { "CheckInterval", "LastModifyTime", "MgrInterval", "MgrIntervalUnit", "active" }, new String[] {
				getCheckInterval(sysHealthConfig.getInterval(), sysHealthConfig.getIntervalUnit()),
					Long.toString(sysHealthConfig.getLastModifiedTime().getTime() / 1000),
				Integer.toString(sysHealthConfig.getInterval()),
				Integer.toString(sysHealthConfig.getIntervalUnit()),
				(!includeNegativeOptions && !sysHealthConfig.isEnabled())? null : Boolean.toString(sysHealthConfig.isEnabled())
		});
	}
	
	private void appendOsConfiguration(Element parent, Integer osId, OsHealthCheckConfiguration osConfig)
	{
		if (osConfig == null)
			return;

		// getOsNameForId runs before appendElement, so an unknown id throws before any OS element
		// is attached.
		Element osElement = appendElement(parent, "OS",
				null,
				new String[] { "type", },
				new String[] { getOsNameForId(osId) });
		
		appendOsHealthLevelsConfiguration(osElement, osConfig.getHealthLevelConfigurations());
	}
	
	private boolean isComponentActive(Activatable component)
	{
		return component != null && component.isActive();
	}
	
	private void appendOsHealthLevelConfiguration(Element parent, Integer healthLevelId,
			HealthLevelConfiguration healthLevelConfig,
			RemediationHealthCheckComponent remediation)
	{
		// Nothing is written when there is no AV, AS or firewall component and no remediation; a
		// level holding only an OS patch component is skipped here.
		if ((healthLevelConfig == null ||
				(healthLevelConfig.getAntiSpywareHealthCheckComponent() == null &&
				healthLevelConfig.getAntiVirusHealthCheckComponent() == null &&
				healthLevelConfig.getFirewallHealthCheckComponent() == null)) &&
			remediation == null)
		{
			return;
		}
		
		// With negatives excluded, a level is skipped when AV, AS and firewall are all null or
		// inactive and the level's own remediation component (not the remediation argument) is
		// null.
		if (!includeNegativeOptions &&
			healthLevelConfig != null &&
				!isComponentActive(healthLevelConfig.getAntiVirusHealthCheckComponent()) &&
				!isComponentActive(healthLevelConfig.getAntiSpywareHealthCheckComponent()) &&
				!isComponentActive(healthLevelConfig.getFirewallHealthCheckComponent()) &&
				healthLevelConfig.getRemediationHealthCheckComponent() == null)
		{
			return;
		}
			
		// getHealthLevelName throws IllegalArgumentException for ids other than 1 to 3.
		Element healthLevelElement = appendElement(parent, "HealthLevel", null,
				new String[] { "name" }, new String[] { getHealthLevelName(healthLevelId) });
		
		if (healthLevelConfig != null)
		{
			// With negatives included, each writer is called even for a null component; the
			// writers return early on null.
			if (isComponentActive(healthLevelConfig.getAntiVirusHealthCheckComponent()) || includeNegativeOptions)
				appendAntiVirusHealthCheckConfiguration(healthLevelElement, healthLevelConfig.getAntiVirusHealthCheckComponent());
			if (isComponentActive(healthLevelConfig.getAntiSpywareHealthCheckComponent()) || includeNegativeOptions)
				appendAntiSpywareHealthCheckConfiguration(healthLevelElement, healthLevelConfig.getAntiSpywareHealthCheckComponent());
			if (isComponentActive(healthLevelConfig.getFirewallHealthCheckComponent()) || includeNegativeOptions)
				appendFirewallHealthCheckConfiguration(healthLevelElement, healthLevelConfig.getFirewallHealthCheckComponent());
			// OS patch is written when it requires auto updates or applied patches, or whenever
			// negatives are included.
			if ((healthLevelConfig.getOsPatchHealthCheckComponent() != null &&
				(healthLevelConfig.getOsPatchHealthCheckComponent().isAutoUpdateRequired() ||
				healthLevelConfig.getOsPatchHealthCheckComponent().isPatchesAppliedRequired())) || includeNegativeOptions)
				appendOsPatchHealthCheckConfiguration(healthLevelElement, healthLevelConfig.getOsPatchHealthCheckComponent());
		}
		// This remediation comes from the next higher level (or from medium, for the synthetic low
		// level), not from healthLevelConfig.
		if (remediation != null)
		{
			appendRemediationHealthCheckConfiguration(healthLevelElement, remediation);
		}
	}

	private void appendOsPatchHealthCheckConfiguration(Element parent, OsPatchHealthCheckComponent osPatchConfig)
	{
		if (osPatchConfig == null)
			return;
		
		// Each flag is dropped when false and negatives are excluded, so the element can end up
		// with no attributes.
		appendElement(parent, "OSPatch", null,
				new String[] { "autoUpdates", "patchesApplied" }, new String[] {
				(!includeNegativeOptions && !osPatchConfig.isAutoUpdateRequired())? null : Boolean.toString(osPatchConfig.isAutoUpdateRequired()),
				(!includeNegativeOptions && !osPatchConfig.isPatchesAppliedRequired())? null : Boolean.toString(osPatchConfig .isPatchesAppliedRequired())
		});
	}
	
	/**
	 * Keys are Integer level ids and values HealthLevelConfiguration; each level is written with
	 * the remediation of the level one above it.
	 */
	private void appendOsHealthLevelsConfiguration(Element parent, Map healthLevelConfigMap)
	{
		if (healthLevelConfigMap == null)
			return;

		// health level ids: 1 = low, 2 = medium, 3 = high
		Integer highHealthLevel = new Integer(3);
		Integer medHealthLevel = new Integer(2);
		
		// High's remediation is written under medium, so when high has remediation and medium is
		// missing, an empty medium configuration is put into the given map to carry it.
		if (healthLevelConfigMap.get(highHealthLevel) != null &&
			((HealthLevelConfiguration) healthLevelConfigMap.get(highHealthLevel)).
				getRemediationHealthCheckComponent() != null &&
			healthLevelConfigMap.get(medHealthLevel) == null)
		{
			healthLevelConfigMap.put(medHealthLevel, new DefaultDataObjectFactory().createHealthLevelConfiguration());
		}
		
		// Output order of HealthLevel elements follows the map's key iteration order.
		for (Iterator healthLevelIdIterator = healthLevelConfigMap.keySet().iterator(); healthLevelIdIterator.hasNext();)
		{
			Integer healthLevelId = (Integer) healthLevelIdIterator.next();
			HealthLevelConfiguration healthLevelConfig = (HealthLevelConfiguration) healthLevelConfigMap.get(healthLevelId);
			// For id 1 this looks up level 2's remediation, for id 2 level 3's; id 3 gets none
			// because of the check below.
			Integer parentLevel = new Integer(healthLevelId.intValue() + 1);
			RemediationHealthCheckComponent rhcComp =
					(healthLevelId.intValue() != 3 &&
					healthLevelConfigMap.get(parentLevel) != null)?
						((HealthLevelConfiguration) healthLevelConfigMap.get(parentLevel)).getRemediationHealthCheckComponent(): null;
						
			appendOsHealthLevelConfiguration(parent, healthLevelId, healthLevelConfig, rhcComp);
			
			// Medium's own remediation has no lower entry to carry it, so an extra low HealthLevel
			// with no configuration is appended holding just that remediation.
			if (healthLevelId.intValue() == 2 &&
				healthLevelConfig.getRemediationHealthCheckComponent() != null)
			{
				appendOsHealthLevelConfiguration(parent, new Integer(1), null,
					healthLevelConfig.getRemediationHealthCheckComponent());
			}
		}
	}
	
	/**
	 * Name and version are paired with null names and null values when absent, so appendElement
	 * drops both, keeping the two arrays at length three.
	 */
	private void appendProductTable(Element parent, List healthProductDefinitions, String elementName)
	{
		if (healthProductDefinitions == null)
			return;
		
		for (Iterator i = healthProductDefinitions.iterator(); i.hasNext();)
		{
			HealthProductDefinition hpd = (HealthProductDefinition) i.next();
			appendElement(parent, elementName, null,
					new String[] { "vendor", hpd.getName() != null? "name": null, hpd.getVersion() != null? "version": null },
					new String[] { XMLUtil.escapeString(hpd.getVendor()),
									hpd.getName() != null? XMLUtil.escapeString(hpd.getName()): null,
									hpd.getVersion() != null? XMLUtil.escapeString(hpd.getVersion()): null});
		}
	}
	
	private void appendRemediationHealthCheckConfiguration(Element parent, RemediationHealthCheckComponent comp)
	{
		if (comp == null)
			return;
		
		// HealthResult is appended even if none of the children below are written.
		Element remedElement = appendElement(parent, "HealthResult", null, null, null);
		
		// The message goes in as element text, and PopUp is always written as true or false.
		if (StringUtil.defined(comp.getUserMessage()))
		{
			appendElement(remedElement, "Message", comp.getUserMessage(),
				new String[] { "PopUp" },
				new String[] { Boolean.toString(comp.isUserMessagePopupEnabled()) });
		}

		// url is written in its toExternalForm string form.
		if (comp.getRedirectionUrl() != null)
		{
			appendElement(remedElement, "Browser", null,
					new String[] { "PopUp", "url" }, new String[] {
					Boolean.toString(comp.isAutomaticUrlRedirectionEnabled()), comp.getRedirectionUrl().toExternalForm()
			});
		}
		
		if (comp.getAllowableIpAddresses() != null)
		{
			for (Iterator ipAddressIterator = comp.getAllowableIpAddresses().iterator(); ipAddressIterator.hasNext();)
			{
				IpRange ipRange = (IpRange) ipAddressIterator.next();
				
				// The source object decides which single attribute describes the range: ip,
				// ipRange or cidr. If it matches none of these, both array slots stay null and
				// RestrictIP is written with text only.
				Object sourceObj = ipRange.getSourceObject();
				String[] attrName = new String[1];
				String[] attrValue = new String[1];
				
				if (sourceObj instanceof InetAddress)
				{
					attrName[0] = "ip";
					attrValue[0] = ((InetAddress) sourceObj).getHostAddress();
				}
				else if (sourceObj instanceof InetAddress[])
				{
					attrName[0] = "ipRange";
					// Only the first two array entries are used, joined as first-last.
					attrValue[0] = ((InetAddress[])sourceObj)[0].getHostAddress() + "-" + ((InetAddress[])sourceObj)[1].getHostAddress();
				}
				else if (sourceObj instanceof CidrBlock)
				{
					attrName[0] = "cidr";
					attrValue[0] = sourceObj.toString();
				}
				
				// The text is always the resolved start-end range, whichever form the source took.
				appendElement(remedElement, "RestrictIP",
						ipRange.getStartAddress().getHostAddress() + "-" + ipRange.getEndAddress().getHostAddress(),
						attrName, attrValue);
			}
		}
	}
	
	private void appendScanningHealthCheckComponent(Element parent,
			ScanningHealthCheckComponent comp,
			String elementName,
			String activeAttributeName, String rtpActiveAttributeName, String threatAttributeName,
			String timeSinceLastScanAttributeName, String timeSinceLastUpdateAttributeName,
			String productTableElementName)
	{
		if (comp == null)
			return;
		
		// Both thresholds are converted to minutes; the raw counts and units are written alongside
		// as the Mgr* attributes.
		String maxTimeSinceLastScan = getCheckInterval(comp.getMaximumTimeSinceLastScan(), comp.getMaximumTimeUnitSinceLastScan());
		String maxTimeSinceLastUpdate = getCheckInterval(comp.getMaximumTimeSinceDefinitionUpdate(), comp.getMaximumTimeUnitSinceDefinitionUpdate());
			
		// Nine names match nine values. The two minute thresholds are dropped when at or below
		// zero and negatives are excluded, while the Mgr* raw values are always written.
		Element scnElement = appendElement(parent, elementName, null, new String[] {
				activeAttributeName, rtpActiveAttributeName, threatAttributeName,
				timeSinceLastScanAttributeName, "MgrLastScanInterval", "MgrLastScanIntervalUnit",
				timeSinceLastUpdateAttributeName, "MgrLastUpdateInterval", "MgrLastUpdateIntervalUnit" },
			new String[] { (!includeNegativeOptions && !comp.isActive())? null : Boolean.toString(comp.isActive()),
			(!includeNegativeOptions && !comp.isRealTimeProtectionEnabled())? null : Boolean.toString(comp.isRealTimeProtectionEnabled()),
			(!includeNegativeOptions && !comp.isLastScanCleanRequired())? null : Boolean.toString(comp.isLastScanCleanRequired()),
			(!includeNegativeOptions && comp.getMaximumTimeSinceLastScan() <= 0)? null : maxTimeSinceLastScan,
			Integer.toString(comp.getMaximumTimeSinceLastScan()),
			Integer.toString(comp.getMaximumTimeUnitSinceLastScan()),
			(!includeNegativeOptions && comp.getMaximumTimeSinceDefinitionUpdate() <= 0)? null : maxTimeSinceLastUpdate,
			Integer.toString(comp.getMaximumTimeSinceDefinitionUpdate()),
			Integer.toString(comp.getMaximumTimeUnitSinceDefinitionUpdate()),
		});
		
		appendProductTable(scnElement, comp.getHealthProductDefinitions(), productTableElementName);
	}
	
	private void appendSchemaVersion(Element parent)
	{
		// Writes the text 1.1 as the schema version.
		appendElement(parent, "version", Float.toString(1.1F), null, null);
	}
	
	/**
	 * Creates the element in the parent's document and appends it before checking attributes, so
	 * an argument exception leaves an empty element attached. Text is set only when
	 * StringUtil.defined accepts it, and attributes with null values are skipped.
	 */
	private Element appendElement(Element parent, String elementName, String value, String[] attrNames, String[] attrValues)
	{
		Element node = parent.getOwnerDocument().createElement(elementName);
		parent.appendChild(node);
		
		if (StringUtil.defined(value))
			node.setTextContent(value);
		
		if (attrNames != null)
		{
			if (attrValues == null)
				throw new IllegalArgumentException("Attribute names specified without values");
			
			if (attrNames.length != attrValues.length)
				throw new IllegalArgumentException("count of attribute names does not match count of attribute values");
		
			for (int i=0;i < attrNames.length;i++)
			{
				if (attrValues[i] != null)
					node.setAttribute(attrNames[i], attrValues[i]);
			}
		}
		
		return node;
	}
	
	// Converts an interval to minutes; unit 1 = hours, 2 = days, 3 = weeks, 4 = months (28 days)
	private String getCheckInterval(int interval, int intervalUnit)
	{
		// Any unit other than 1 to 4 leaves the value unchanged (already minutes). Example: 3
		// weeks gives 3 * 10080 = 30240. The int product wraps for large inputs, e.g. above 53261
		// months.
		int checkIntervalCount = interval;
		
		switch (intervalUnit)
		{
			case 1:
				checkIntervalCount *= 60;
				break;
			case 2:
				checkIntervalCount *= (60 * 24);
				break;
			case 3:
				checkIntervalCount *= (60 * 24 * 7);
				break;
			case 4:
				checkIntervalCount *= (60 * 24 * 28);
				break;
		}
		
		return Integer.toString(checkIntervalCount);
	}
	
	private String getHealthLevelName(Integer healthLevelId)
	{
		String healthLevelName = null;
		
		// Inverse of the level numbering used by appendOsHealthLevelsConfiguration; 3 is the level
		// with no higher level above it.
		switch (healthLevelId.intValue())
		{
			case 1:
				healthLevelName = "low";
				break;
			case 2:
				healthLevelName = "medium";
				break;
			case 3:
				healthLevelName = "high";
				break;
			default:
				throw new IllegalArgumentException("Invalid health level id: " + healthLevelId);
		}
		
		return healthLevelName;
	}
	
	private String getOsNameForId(Integer osId)
	{
		String osName = null;
		
		// Ids 0, 1 and 2 map to windows, osx and linux; any other id throws.
		switch (osId.intValue())
		{
			case 0:
				osName = "windows";
				break;
			case 1:
				osName = "osx";
				break;
			case 2:
				osName = "linux";
				break;
			default:
				throw new IllegalArgumentException("Invalid OS id: " + osId);
		}
		
		return osName;
	}

	/**
	 * Generates an XML string representing the contents of a SystemHealthCheckConfiguration object passed to the
	 * constructor of this XmlSerializableAdapter.
	 * @return The XML string representing the specific contents of the SystemHealthCheckConfiguration object passed in to the
	 * XmlSerializableAdapter constructor.
	 * @see XmlSerializable
	 */
	public String toXml()
	{
		// Checked parser and transformer exceptions are rethrown wrapped in RuntimeException, and
		// IllegalArgumentException from the id lookups propagates unwrapped.
		String xmlString = null;
		
		try
		{
			Document doc = XMLUtil.createDocument("tntHealthParams");
			appendSchemaVersion(doc.getDocumentElement());
			
			appendHealthOptions(doc.getDocumentElement());
	
			Map osConfigurations = sysHealthConfig.getOsConfigurations();
			// With no OS map, the output holds only the version and HealthOptions elements.
			if (osConfigurations != null)
			{
				Integer osId;
				for (Iterator osIdIt = osConfigurations.keySet().iterator(); osIdIt.hasNext();)
				{
					osId = (Integer) osIdIt.next();
					OsHealthCheckConfiguration osConfig = (OsHealthCheckConfiguration) osConfigurations.get(osId);
					
					appendOsConfiguration(doc.getDocumentElement(), osId, osConfig);
				}
			}
			
			xmlString = XMLUtil.toString(doc);
		}
		catch (ParserConfigurationException e)
		{
			throw new RuntimeException(e);
		}
		catch (TransformerException e)
		{
			throw new RuntimeException(e);
		}
		
		return xmlString;
	}
}
