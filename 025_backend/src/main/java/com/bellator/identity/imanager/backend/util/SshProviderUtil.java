package com.bellator.identity.imanager.backend.util;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.bellator.common.logging.LoggingObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

/**
 * Helper methods for executing SSH commands
 * 
 */
public class SshProviderUtil {
	
	/**
	 * Cache entry keys
	 */
	private static final String DISK_SIZE_CACHE_KEY = "DiskSize";
	private static final String DISK_USED_CACHE_KEY = "DiskUsed";
	
	/**
	 * Static logger
	 */
	private final static LoggingObject LOG = LoggingObject.createLog(SshProviderUtil.class);
	
	/**
	 * Map of providers to per provider property/value maps
	 */
	private static Map<SshProvider, Map<String, CacheEntry>> PROVIDER_CACHE_MAP = new LRUMap(10);
	
	/**
	 * Cache expirations time
	 */
	private static final long CACHE_EXPIRATION_TIME_MS = 5 * 60 * 1000L;
	
	/**
	 * Simple cache entry 
	 *
	 */
	private static class CacheEntry {
		private long creationTimeMs;
		private String value;
	}
	
	/**
	 * Get a cached value for the provider.  This method will return null for expired cache values
	 * 
	 * @param provider SshProvider
	 * @param key Cache key
	 * 
	 * @return String
	 */
	private static String getCachedValue(SshProvider provider, String key) {
		String value = null;
		
		if (LOG.isDebugEnabled()) LOG.debug("Checking for value for provider " + provider + ", key " + key);
		
		synchronized (PROVIDER_CACHE_MAP) {
			Map<String, CacheEntry> providerMap = PROVIDER_CACHE_MAP.get(provider);
			if (providerMap == null) {
				providerMap = new HashMap<String, CacheEntry>();
				PROVIDER_CACHE_MAP.put(provider, providerMap);
			} else {
				CacheEntry entry = providerMap.get(key);
				if (entry != null && (System.currentTimeMillis() - entry.creationTimeMs < CACHE_EXPIRATION_TIME_MS)) {
					if (LOG.isDebugEnabled()) LOG.debug("Using cached entry: " + entry.value + ", created at: " + new Date(entry.creationTimeMs));
					value = entry.value;
				} else {
					if (LOG.isDebugEnabled()) LOG.debug("Cache entry has expired");
					providerMap.remove(key);
				}
			}
		}
		return value;
	}
	
	/**
	 * Set a cached property value for the provider
	 * 
	 * @param provider
	 * @param key
	 * @param value
	 */
	private static void setCachedValue(SshProvider provider, String key, String value) {
		synchronized (PROVIDER_CACHE_MAP) {
			Map<String, CacheEntry> providerMap = PROVIDER_CACHE_MAP.get(provider);
			if (providerMap == null) {
				providerMap = new HashMap<String, CacheEntry>();
				PROVIDER_CACHE_MAP.put(provider, providerMap);
			}
			CacheEntry entry = new CacheEntry();
			entry.creationTimeMs = System.currentTimeMillis();
			entry.value = value;
			providerMap.put(key, entry);
		}
	}	
	
	/**
	 * Quote a value as a single shell argument
	 * 
	 * @param argument Argument to quote
	 * 
	 * @return String
	 */
	private static String quoteShellArgument(String argument) {
		if (argument == null) {
			return null;
		}
		return "'" + argument.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Helper method that will execute the specific command and return the response
	 * 
	 * @param command Command to execute
	 * 
	 * @return String
	 * 
	 * @throws SshException
	 */
	private static String executeCommand(SshProvider provider, String command) throws SshException {
		ChannelExec exec = null;
		String outResult = null;
		
		try {
			if (LOG.isDebugEnabled()) LOG.debug("Executing command: " + command);
			
			// ensure synchronized execution per provider, otherwise the command->response
			// mapping can get mixed up
			synchronized (provider) {
				exec = provider.getExecChannel();
								
				InputStream stdout = exec.getInputStream();
				InputStream stderr = exec.getErrStream();
	
				exec.setCommand(command);
				exec.connect();
	
				BufferedReader out = new BufferedReader(new InputStreamReader(stdout));
				BufferedReader err = new BufferedReader(new InputStreamReader(stderr));				
				
				outResult = out.readLine();
				String errResult = err.readLine();
	
				if (LOG.isDebugEnabled()) LOG.debug("out = " + outResult + ", err = " + errResult);
	
				if (outResult == null) {
					throw new SshException("Command failed, out = " + outResult + ", err = " + errResult + ", status: " + exec.getExitStatus());
				}		
			}
			
		} catch (JSchException e) {
			provider.reset();
			throw new SshException("Failed to run remote command: " + command, e);
		} catch (IOException e) {
			throw new SshException("Failed to run remote command: " + command, e);
		} finally {
			if (exec != null) {
				exec.disconnect();	
			}
		}
		return outResult;
	}
	
	/**
	 * Get the total disk size of the filesystem containing the given directory
	 * 
	 * @return long
	 */
	public static long getTotalDiskSize(String directory, SshProvider provider, boolean ignoreCache) throws SshException {
		if (LOG.isDebugEnabled()) LOG.debug("Getting disk size for directory " + directory + " and provider " + provider.getName());
		
		synchronized (provider) {
			String outResult = ignoreCache ? null :getCachedValue(provider, DISK_SIZE_CACHE_KEY);
			if (outResult == null) {
				String command = "df " + quoteShellArgument(directory) + " | tail -1 | awk '{ print $2 }' | sed -e s/\\%//g";
				outResult = executeCommand(provider, command);
				setCachedValue(provider, DISK_SIZE_CACHE_KEY, outResult);
			}
			return Long.parseLong(outResult)*1024;
		}
	}	
	
	/**
	 * Get the used disk space of the filesystem containing the given directory
	 * 
	 * @param provider SshProvider
	 * 
	 * @return long
	 */
	public static long getUsedDiskSize(String directory, SshProvider provider, boolean ignoreCache) throws SshException {
		if (LOG.isDebugEnabled()) LOG.debug("Getting disk used for directory " + directory + " and provider " + provider.getName());
		
		synchronized (provider) {
			String outResult = ignoreCache ? null :getCachedValue(provider, DISK_USED_CACHE_KEY);
			if (outResult == null) {
				String command = "df " + quoteShellArgument(directory) + " | tail -1 | awk '{ print $3 }' | sed -e s/\\%//g";
				outResult = executeCommand(provider, command);
				setCachedValue(provider, DISK_USED_CACHE_KEY, outResult);
			}
			return Long.parseLong(outResult)*1024;
		}
		
	}	
	
	
}
