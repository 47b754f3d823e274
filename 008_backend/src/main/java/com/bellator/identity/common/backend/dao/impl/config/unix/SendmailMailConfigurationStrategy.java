package com.bellator.identity.common.backend.dao.impl.config.unix;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.backend.dao.FilesystemDao;
import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.backend.dao.impl.config.ConfigurationException;
import com.bellator.identity.common.backend.dao.impl.config.MailConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.ServiceConfigurationStrategy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of the {@link MailConfigurationStrategy} interface for
 * systems using sendmail as an MTA.
 * 
 */
public class SendmailMailConfigurationStrategy extends LoggingObject implements
		MailConfigurationStrategy {

	/**
	 * Group 1 is an optional leading "dnl" (the line is commented out), group 2 is the define(...)
	 * call without it, and group 3 is the host, limited to word characters and dots. matches()
	 * needs the whole line to fit, so leading spaces or trailing text on the line stop it from
	 * being recognised.
	 */
	private static final Pattern SENDMAIL_MC_SMARTHOST_PATTERN = Pattern
			.compile("^(dnl\\s+)?(define\\(\\`SMART_HOST\\'\\,\\`([\\.\\w]+)\\'\\))$");

	private FilesystemDao filesystemDao;

	private ServiceConfigurationStrategy serviceConfigurationStrategy;

	private String m4Location;

	private String sendmailCfLocation;

	private String sendmailMcLocation;

	private String serviceName;

	private SystemCommandDao systemCommandDao;

	/**
	 * Generate a new .cf file from the current configuration using the m4
	 * utility.
	 * 
	 * @throws ConfigurationException
	 */
	private void generateSendmailCf() throws ConfigurationException {

		// The m4 output reaches the .cf file only through the ">" token. The .cf path is its last
		// element.
		String[] cmd = { m4Location, sendmailMcLocation, ">", sendmailCfLocation };

		final StringBuffer output = new StringBuffer();
		final StringBuffer error = new StringBuffer();

		final int rv = systemCommandDao.executeCommand(cmd, output, error,
				true);

		// When this is called from setRelay, the .mc file has already been rewritten. A failure
		// here leaves the new .mc beside the old .cf.
		if (rv != 0) {
			throw new ConfigurationException("Error generating "
					+ sendmailCfLocation + ": " + output.toString() + error.toString());
		}
	}

	/**
	 * Returns the file system dao.
	 * 
	 * @return
	 */
	public FilesystemDao getFilesystemDao() {
		return filesystemDao;
	}

	/**
	 * Returns the location of the m4 utility.
	 * 
	 * @return
	 */
	public String getM4Location() {
		return m4Location;
	}

	/**
	 * Returns the mail relay server address.
	 * 
	 * @return
	 * @see com.bellator.identity.common.backend.dao.impl.config.MailConfigurationStrategy#getRelay()
	 */
	@Override
	public InetAddress getRelay() throws ConfigurationException {

		InetAddress mailRelay = null;

		try {
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(filesystemDao
							.read(sendmailMcLocation)));
			String line = null;
			while ((line = reader.readLine()) != null) {
				/*
				 * Look for lines that are the SMART_HOST setting.
				 */
				final Matcher m = SENDMAIL_MC_SMARTHOST_PATTERN.matcher(line);

				/*
				 * We found the line.  If the smart host setting is commented 
				 * out then no mail relay is active.
				 */
				if (m.matches()) {
					// A "dnl" prefix means no relay is in effect. The method returns at once, even
					// if a later line in the file defines SMART_HOST without "dnl".
					if (StringUtil.defined(m.group(1))) {
						return null;
					}
					else {
						// Only the first active SMART_HOST line is used. A host that cannot be
						// resolved raises UnknownHostException, an IOException, which is wrapped
						// below.
						mailRelay = InetAddress.getByName(m.group(3));
	
						break;
					}
				}
			}
		}
		catch (IOException e) {
			throw new ConfigurationException(e);
		}

		// Null when the file has no SMART_HOST line at all.
		return mailRelay;
	}

	/**
	 * Returns the location of the sendmail.cf file.
	 * 
	 * @return
	 */
	public String getSendmailCfLocation() {
		return sendmailCfLocation;
	}

	/**
	 * Returns the location of the sendmail.mc file.
	 * 
	 * @return
	 */
	public String getSendmailMcLocation() {
		return sendmailMcLocation;
	}

	/**
	 * Returns the {@link ServiceConfigurationStrategy} for managing the
	 * state of the sendmail service.
	 * 
	 * @return
	 */
	public ServiceConfigurationStrategy getServiceConfigurationStrategy() {
		return serviceConfigurationStrategy;
	}

	/**
	 * Returns the sendmail service name.
	 * 
	 * @return
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Returns the system command dao.
	 * 
	 * @return
	 */
	public SystemCommandDao getSystemCommandDao() {
		return systemCommandDao;
	}

	/**
	 * Sets the file system dao used for file operations.
	 * 
	 * @param filesystemDao
	 */
	public void setFilesystemDao(FilesystemDao filesystemDao) {
		this.filesystemDao = filesystemDao;
	}

	/**
	 * Sets the location of the m4 utility.
	 * 
	 * @param location
	 */
	public void setM4Location(String location) {
		this.m4Location = location;
	}

	/**
	 * Sets the given address as the mail relay.
	 * 
	 * @param mailRelay
	 * @throws ConfigurationException
	 * @see com.bellator.identity.common.backend.dao.impl.config.MailConfigurationStrategy#setRelay(java.net.InetAddress)
	 */
	@Override
	public void setRelay(InetAddress mailRelay) throws ConfigurationException {

		try {
			final BufferedReader in = new BufferedReader(
					new InputStreamReader(filesystemDao
							.read(sendmailMcLocation)));

			/*
			 * Process the existing sendmail.mc and set the SMART_HOST property.
			 */
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedWriter out = new BufferedWriter(
					new OutputStreamWriter(baos));
			String line = null;
			while ((line = in.readLine()) != null) {

				// If no line matches, the file is rewritten unchanged and no relay is set.
				Matcher m = SENDMAIL_MC_SMARTHOST_PATTERN.matcher(line);
				/*
				 * If the line contains the SMART_HOST param, replace the host
				 * with the specified mail relay.
				 */
				if (m.matches()) {
					// Writing group 2 instead of the whole line drops any leading "dnl", so a
					// commented-out SMART_HOST becomes active with the new host. getHostName may
					// do a reverse lookup when the address was built from a numeric IP.
					out
							.write(m
									.group(2)
									.replaceAll(
											m.group(3),
											mailRelay.getHostName() != null ? mailRelay
													.getHostName()
													: mailRelay
															.getHostAddress()));
				}
				/*
				 * Preserve any existing configuration in the file.
				 */
				else {
					out.write(line);
				}

				// Every line, including the last, ends with the platform line separator.
				out.newLine();
			}
			// The writer buffers, so without this flush the end of the file would be missing from
			// baos.
			out.flush();

			/*
			 * Now write the updated .mc file.
			 */
			filesystemDao.write(sendmailMcLocation, new ByteArrayInputStream(
					baos.toByteArray()));

			/*
			 * Regenerate the sendmail.cf file from the updated .mc file.
			 */
			generateSendmailCf();

			/*
			 * If we have a service strategy, make sure the service is active.
			 */
			if (serviceConfigurationStrategy != null && serviceName != null) {
				/*
				 * If the service is not active, then activate it.
				 */
				if (!serviceConfigurationStrategy.isEnabled(serviceName)) {
					// enable() starts the service after switching it on. A running service is
					// restarted instead so that it rereads the regenerated .cf.
					serviceConfigurationStrategy.enable(serviceName);
				}
				/*
				 * Otherwise restart the running service so it picks up the
				 * new configuration.
				 */
				else {
					systemCommandDao.restartService(serviceName);
				}
			}
		}
		catch (IOException e) {
			throw new ConfigurationException("Error writing mail relay configuration", e);
		}
	}

	/**
	 * Sets the location of the sendmail.cf file.
	 * 
	 * @param sendmailCfLocation
	 */
	public void setSendmailCfLocation(String sendmailCfLocation) {
		this.sendmailCfLocation = sendmailCfLocation;
	}

	/**
	 * Sets the location of the sendmail.mc file.
	 * 
	 * @param sendmailMcLocation
	 */
	public void setSendmailMcLocation(String sendmailMcLocation) {
		this.sendmailMcLocation = sendmailMcLocation;
	}

	/**
	 * Sets the {@link ServiceConfigurationStrategy} for managing
	 * the state of the sendmail service.
	 * 
	 * @param serviceConfigurationStrategy
	 */
	public void setServiceConfigurationStrategy(
			ServiceConfigurationStrategy serviceConfigurationStrategy) {
		this.serviceConfigurationStrategy = serviceConfigurationStrategy;
	}

	/**
	 * Sets the sendmail service name.
	 * 
	 * @param serviceName
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * Sets the system command dao.
	 * 
	 * @param systemCommandDao
	 */
	public void setSystemCommandDao(SystemCommandDao systemCommandDao) {
		this.systemCommandDao = systemCommandDao;
	}
}
