package com.bellator.identity.common.backend.dao.impl.config.unix.linux;

import com.bellator.common.util.FileUtil;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.ReflectionUtil;
import com.bellator.identity.common.backend.dao.impl.config.ConfigurationException;
import com.bellator.identity.common.backend.dao.impl.config.unix.AbstractIfconfigInterfaceConfigurationStrategy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for linux network interface status/configuration strategies 
 * that provides basic implementations for most of the physical interface 
 * status methods.
 * 
 */
public abstract class AbstractLinuxInterfaceConfigurationStrategy extends AbstractIfconfigInterfaceConfigurationStrategy {

	/* Regular expression for parsing the ethernet modules configuration file. */
	private static final Pattern MODULE_CONFIG_IFACE_ALIAS_PATTERN = Pattern.compile("alias (\\w+) (\\w+)");
	/**
	 * The options pattern takes the module name, then the rest of the line as its option string.
	 * For "alias eth0 e1000", the alias pattern maps eth0 to e1000. Both patterns must match the
	 * whole line.
	 */
	private static final Pattern MODULE_CONFIG_MODULE_OPTIONS_PATTERN = Pattern.compile("options (\\w+) (.*)");
	
	/* Regular expression for parsing ethtool output. */
	private static final Pattern ETHTOOL_AUTONEG_PATTERN = 
		Pattern.compile(".*Auto-negotiation: (on|off).*",Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * DOTALL with the leading and trailing ".*" lets matches() find a field anywhere in the
	 * multi-line ethtool output.
	 */
	private static final Pattern ETHTOOL_DUPLEX_PATTERN = 
		Pattern.compile(".*Duplex: (Half|Full).*",Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * The speed must be digits followed by "Mb/s". Any other speed text makes the match fail with
	 * a ConfigurationException.
	 */
	private static final Pattern ETHTOOL_SPEED_PATTERN = 
		Pattern.compile(".*Speed: (\\d+)Mb/s.*",Pattern.MULTILINE | Pattern.DOTALL);

	/* Location of ethtool. */
	private String ethToolLocation;

	/* Location of the ethernet module configuration file. */
	private String moduleConfigurationFilename;

	/* Location of netstat command. */
	private String netStatLocation;

	/**
	 * Returns the autoneg status from the config files.
	 * 
	 * @return negotation status
	 * @throws ConfigurationException
	 */
	@Override
	protected boolean getConfiguredPhysicalInterfaceAutonegotiateStatus(String physicalIfaceName)
			throws ConfigurationException {
		// Status 0 means autonegotiate. 0 is also returned when the module has no options line.
		return getConfiguredPhysicalInterfaceNegotitationStatus(physicalIfaceName) == 0;
	}
	
	/**
	 * Returns the duplex status from the config files.
	 * 
	 * @return duplex status (true = full duplex)
	 * @throws ConfigurationException
	 */
	@Override
	protected boolean getConfiguredPhysicalInterfaceFullDuplexStatus(String physicalIfaceName)
			throws ConfigurationException {
		// Status 2 means full duplex, as the module option encodes it.
		return getConfiguredPhysicalInterfaceNegotitationStatus(physicalIfaceName) == 2;
	}

	@Override
	protected String getConfiguredPhysicalInterfaceMacAddress(String physicalIfaceName) throws ConfigurationException
	{
		return getCurrentPhysicalInterfaceMacAddress(physicalIfaceName);
	}
	
	/**
	 * Reads the negotiation status from the module options in the module
	 * configuration file.
	 */
	private int getConfiguredPhysicalInterfaceNegotitationStatus(String physicalIfaceName) throws ConfigurationException {
		
		int negStatus = 0;
		
		if (isDebugEnabled()) {
			debug("Getting negotiation status for: " + physicalIfaceName);
		}
		
		final String[] moduleNameOptions = getModuleNameOptionsForInterface(physicalIfaceName);
		
		// For an interface with no alias line the module is null. The lookup then searches for
		// "nullModuleOptionsInterpreter" and throws, so no default of 0 is returned.
		final ModuleOptionsInterpreter moduleOptionsInterpreter = getModuleOptionsInterpreterForModule(moduleNameOptions[0]);
		
		if (moduleNameOptions[1] != null) {
			// The interface number picks the entry from each comma list. For example, eth1 reads
			// the second value.
			negStatus = moduleOptionsInterpreter.getInterfaceNegotiationStatus(getPhysicalInterfaceIndex(physicalIfaceName), moduleNameOptions[1]);
		}
		
		return negStatus;
	}
	
	@Override
	protected short getConfiguredPhysicalInterfaceSpeed(String physicalIfaceName) throws ConfigurationException {
		
		short speed = 0;
		
		if (isDebugEnabled()) {
			debug("Getting speed for: " + physicalIfaceName);
		}
		
		final String[] moduleNameOptions = getModuleNameOptionsForInterface(physicalIfaceName);
		
		final ModuleOptionsInterpreter moduleOptionsInterpreter = getModuleOptionsInterpreterForModule(moduleNameOptions[0]);
		
		if (moduleNameOptions[1] != null) {
			speed = moduleOptionsInterpreter.getInterfaceSpeed(getPhysicalInterfaceIndex(physicalIfaceName), moduleNameOptions[1]);
		}
		
		return speed;
	}

	/**
	 * Using the 'ethtool PORT' command to get interface status information.
	 */
	private String getCurrentEthToolStatusValue(String physicalIfaceName, Pattern pattern, int groupNum)
			throws ConfigurationException {

		if (isDebugEnabled()) {
			debug("Getting ethtool value for " + physicalIfaceName + ".  Pattern = " + pattern + ", group = " + groupNum);
		}

		String value = getStringMatchedGroup(getCurrentPhysicalEthToolStatus(physicalIfaceName), pattern, groupNum);

		if (isDebugEnabled()) {
			debug("Value is: " + value);
		}

		return value;
	}
	
	private String getCurrentPhysicalEthToolStatus(String physicalIfaceName) throws ConfigurationException {
		
		final StringBuffer out = new StringBuffer();
		
		// The command is one string joined with a space. No error buffer is passed.
		int rv = systemCommandDao.executeCommand(ethToolLocation + " " + physicalIfaceName, out, null, true);

		if (rv != 0) {
			throw new ConfigurationException("Failed to get current ethttool status for " + physicalIfaceName);
		}
		
		return out.toString();
	}

    /**
     * Uses the ethtool command to get the physical interface's current negotiation status.
     * 
     * @param physicalIfaceName
     *            The name of the physical interface (e.g. eth0).
     * @return The post-negotiation status.
     */
    @Override
    protected boolean getCurrentPhysicalInterfaceAutonegotiateStatus(String physicalIfaceName)
            throws ConfigurationException {
    	
		final String onOffStatus = getCurrentEthToolStatusValue(physicalIfaceName, ETHTOOL_AUTONEG_PATTERN, 1);

		// Group 1 is required by the pattern, so after a successful match the value is "on" or
		// "off", never null.
		return onOffStatus.equals("on") ? true : false;
    }

    /**
     * Uses the ethtool command to get the physical interface's current duplex status.
     * 
     * @param physicalIfaceName
     *            The name of the physical interface (e.g. eth0).
     * @return The post-negotiation duplex status.
     */
    @Override
    protected boolean getCurrentPhysicalInterfaceFullDuplexStatus(String physicalIfaceName)
            throws ConfigurationException {
    	
		final String duplexStatus = getCurrentEthToolStatusValue(physicalIfaceName, ETHTOOL_DUPLEX_PATTERN, 1);

		return duplexStatus.equals("Full") ? true : false;
    }

    /**
	 * Uses the 'netstat -nr' command to get the default gateway.
	 */
	@Override
	protected InetAddress getCurrentPhysicalInterfaceGatewayAddress(String physicalIfaceName)
			throws ConfigurationException {
		
		InetAddress gwAddress = null;
		
		try {
			final StringBuffer strbf = new StringBuffer();
			final StringBuffer error = new StringBuffer();
			
			/*
			 * Run the netstat command to get the route information.
			 */
			final int rv = systemCommandDao.executeCommand(netStatLocation + " -nr", strbf, error, true);
			
			if (rv != 0) {
				throw new ConfigurationException("Error running netstat: " + error);
			}
			
			final BufferedReader reader = new BufferedReader(new StringReader(strbf.toString()));
			
			String line = null;
			
			/*
			 * Parse the netstat information to see if we can find a
			 * default route.
			 */
			while ((line = reader.readLine()) != null) {
				
				/* The data we need is a token delimited string.
				 * We need to verify that the interface matches the one we 
				 * want the gateway address for, and that the destination
				 * address is 0.0.0.0.
				 */
				final String values[] = line.split("\\s+");
				
				// Linux "netstat -nr" rows have eight columns: destination, gateway, genmask,
				// flags, MSS, window, irtt and iface. Headers and other rows are skipped. If
				// several default routes name this interface, the last one wins.
				if (values.length == 8 &&
						values[0].equals("0.0.0.0") && 
						values[7].equals(physicalIfaceName)) {
					
					gwAddress = InetAddress.getByName(values[1]);
				}
			}
		}
		catch (IOException e) {
			throw new ConfigurationException("Error getting gateway address for " + physicalIfaceName, e);
		}
		// Null when no default route names this interface.
		return gwAddress;
	}

	/**
	 * Uses the 'ethtool PORT' command to get the physical interface's current speed.
	 * 
	 * @param physicalIfaceName
	 *            The name of the physical interface (e.g. eth0).
	 * @return The post-negotiation speed.
	 */
	@Override
	protected short getCurrentPhysicalInterfaceSpeed(String physicalIfaceName) throws ConfigurationException {
		// Speeds above 32767 Mb/s do not fit a short and throw NumberFormatException.
		return Short.parseShort(getCurrentEthToolStatusValue(physicalIfaceName, ETHTOOL_SPEED_PATTERN, 1));
	}

	/**
	 * Returns the location of the ethtool utility.
	 * 
	 * @return
	 */
	public String getEthToolLocation() {
		return ethToolLocation;
	}

	/**
	 * Returns the module configuration filename.
	 * 
	 * @return
	 */
	public String getModuleConfigurationFilename() {
		return moduleConfigurationFilename;
	}
	
	/*
	 * Get the module name and options string for the given interface.
	 */
	private String[] getModuleNameOptionsForInterface(String physicalIfaceName) throws ConfigurationException {

		/*
		 * We need to get the module name and options for the given interface.
		 */
		if (isDebugEnabled()) {
			debug("Getting module options for: " + physicalIfaceName);
		}

		final ModuleConfiguration moduleConfiguration = parseModuleConfiguration();

		/*
		 * Get the module name used by the given interface.
		 */
		final String module = moduleConfiguration.getInterfaceModuleMapping().get(physicalIfaceName);

		if (isDebugEnabled()) {
			debug(physicalIfaceName + " uses " + module);
		}

		String moduleOptions = null;

		/*
		 * If a module mapping exists for the interface, then get the module
		 * options.
		 */
		if (module != null) {
			moduleOptions = moduleConfiguration.getModuleOptionsMapping().get(module);
		}
		
		return new String[] {module, moduleOptions};
	}

	/*
	 * Get the ModuleOptionsInterpreter for the given module name.
	 */
	private ModuleOptionsInterpreter getModuleOptionsInterpreterForModule(String module) throws ConfigurationException {
		
    	/*
    	 * If there is an interpreter for the specific module, then use that module.
    	 */
		final String moduleInterpreterClassNameTemplate = module + "ModuleOptionsInterpreter";

		if (isDebugEnabled()) {
			debug("Finding module interpreter for module " + module + ".  Template is: "
					+ moduleInterpreterClassNameTemplate);
		}

		// Matches a class in this package by simple name, ignoring case. Module "e1000" finds
		// E1000ModuleOptionsInterpreter. A new driver needs a class named that way, in this
		// package, with an accessible no-argument constructor.
		final Class<?>[] classesInPackage = ReflectionUtil.getClassesInPackage(
				AbstractLinuxInterfaceConfigurationStrategy.class.getPackage(), false);

		for (int i = 0; i < classesInPackage.length; i++) {

			if (ObjectUtil.getShortClassName(classesInPackage[i]).equalsIgnoreCase(moduleInterpreterClassNameTemplate)) {
				if (isDebugEnabled()) {
					debug("Found class: " + classesInPackage[i]);
				}
				try {
					// A class whose name matches but that does not implement
					// ModuleOptionsInterpreter fails here with ClassCastException.
					return (ModuleOptionsInterpreter) classesInPackage[i].newInstance();
				}
				catch (IllegalAccessException e) {
					throw new ConfigurationException("Error instantiating module options interpreter", e);
				}
				catch (InstantiationException e) {
					throw new ConfigurationException("Error instantiating module options interpreter", e);
				}
			}
		}
		throw new ConfigurationException("No interpreter found for module: " + module);
	}
	
	/**
	 * Returns the location of the netstat command.
	 * 
	 * @return
	 */
	public String getNetStatLocation() {
		return netStatLocation;
	}
	
	private int getPhysicalInterfaceIndex(String ifaceName) {
		// Removes every "eth", so "eth0" gives 0 and "eth12" gives 12. A name with anything else
		// left over throws NumberFormatException.
		return Integer.parseInt(ifaceName.replaceAll("eth", ""));
	}
	
	/*
	 * Returns the matching grouping after applying the given pattern to the given source.
	 */
	private String getStringMatchedGroup(String source, Pattern pattern, int groupNum) throws ConfigurationException {
		
		final Matcher m = pattern.matcher(source);
		
		// The pattern must match the whole source.
		if (!m.matches()) {
			throw new ConfigurationException("Failed to match pattern: " + pattern + " in " + source);
		}
		return m.group(groupNum);
	}
	
	/*
	 * Parse the module configuration file and store the results in a
	 * ModuleConfiguration object.
	 */
	private ModuleConfiguration parseModuleConfiguration() throws ConfigurationException {
		
		if (isDebugEnabled()) {
			debug("Parsing module configuration: " + moduleConfigurationFilename);
		}

		final ModuleConfiguration moduleConfiguration = new ModuleConfiguration();

		try {
			// The file is read again on every call, using the default charset.
			final BufferedReader reader = new BufferedReader(new StringReader(new String(FileUtil
					.readFile(moduleConfigurationFilename))));
			String line = null;
			while ((line = reader.readLine()) != null) {

				/*
				 * Store the mapping between each interface and its module
				 * (driver).
				 */
				Matcher m = MODULE_CONFIG_IFACE_ALIAS_PATTERN.matcher(line);
				if (m.matches()) {
					// A repeated alias or options line for the same key replaces the earlier one.
					moduleConfiguration.getInterfaceModuleMapping().put(m.group(1), m.group(2));
				}
				/*
				 * Store the options associated with each interface module.
				 */
				else {
					m = MODULE_CONFIG_MODULE_OPTIONS_PATTERN.matcher(line);
					if (m.matches()) {
						moduleConfiguration.getModuleOptionsMapping().put(m.group(1), m.group(2));
					}
				}
			}
		}
		catch (IOException e) {
			throw new ConfigurationException("Error parsing module configuration", e);
		}

		return moduleConfiguration;
	}

	/**
	 * Sets the location of the ethtool utility.
	 * 
	 * @param ethToolLocation
	 */
	public void setEthToolLocation(String ethToolLocation) {
		this.ethToolLocation = ethToolLocation;
	}

	/**
	 * Sets the module configuration filename.
	 * 
	 * @param moduleConfigurationFilename
	 */
	public void setModuleConfigurationFilename(String moduleConfigurationFilename) {
		this.moduleConfigurationFilename = moduleConfigurationFilename;
	}

	/**
	 * Sets the location of the netstat command.
	 * 
	 * @param netStatLocation
	 */
	public void setNetStatLocation(String netStatLocation) {
		this.netStatLocation = netStatLocation;
	}
	
	/*
	 * Class to hold the parsed network module configuration.
	 */
	private class ModuleConfiguration {

		/**
		 * Maps interface name to module name. The next map links module name to its raw option
		 * string.
		 */
		private Map<String, String> interfaceModuleMap = new HashMap<String, String>();

		private Map<String, String> moduleOptionsMapping = new HashMap<String, String>();

		/**
		 * Returns the mapping between ethernet interfaces and the underlying
		 * module (driver) used by the interface.
		 * 
		 * @return
		 */
		public Map<String, String> getInterfaceModuleMapping() {
			return interfaceModuleMap;
		}

		/**
		 * Returns the mapping between modules (drivers) and the options passed
		 * to each module.
		 * 
		 * @return
		 */
		public Map<String, String> getModuleOptionsMapping() {
			return moduleOptionsMapping;
		}
	}
}
