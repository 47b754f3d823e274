/*
 * Keeps a PolicyNode's typed driver-option properties and its string-to-string transient map in
 * step, in both directions, as Hibernate events arrive. After a load, onPostLoad parses the map
 * into the properties. On save or update, onSaveOrUpdate either writes the current properties into
 * the map, or builds a fresh map from the portal defaults and then parses it back. Collections are
 * stored as comma-joined strings, and null values are stored as "". Setters must run before
 * init(), which creates the logger and registers this object with whichever chained listeners were
 * supplied.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.bellator.common.net.CidrBlock;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PostLoadEventListener;
import org.hibernate.event.SaveOrUpdateEvent;
import org.hibernate.event.SaveOrUpdateEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves both event types, and it receives them only through the chained listeners
 * that init() registers it with.
 */
public class PolicyNodeDriverOptionsHstoreListener implements
		PostLoadEventListener, SaveOrUpdateEventListener {

	/**
	 * Optional; when it is null, init() skips registration and post-load events never reach this
	 * listener.
	 */
	private ChainedPostLoadListener chainedPostLoadListener;
	private ChainedSaveOrUpdateListener chainedSaveOrUpdateListener;
	/**
	 * Used only by applyDriverOptions, so it must be set before any new PolicyNode is saved.
	 */
	private PortalDao portalDao;
	/**
	 * Assigned only in init(), so getLog() returns null until then and either event handler would
	 * throw a NullPointerException.
	 */
	private Logger log;

	// Dependencies

	public PortalDao getPortalDao() {
		return portalDao;
	}

	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}

	public ChainedPostLoadListener getChainedPostLoadListener() {
		return chainedPostLoadListener;
	}

	public void setChainedPostLoadListener(
			ChainedPostLoadListener chainedPostLoadListener) {
		this.chainedPostLoadListener = chainedPostLoadListener;
	}

	public ChainedSaveOrUpdateListener getChainedSaveOrUpdateListener() {
		return chainedSaveOrUpdateListener;
	}

	public void setChainedSaveOrUpdateListener(
			ChainedSaveOrUpdateListener chainedSaveOrUpdateListener) {
		this.chainedSaveOrUpdateListener = chainedSaveOrUpdateListener;
	}

	// Convenience
	private Logger getLog() {
		return log;
	}

	// Initialization method, registers this listener with the chained listeners
	public void init() {
		// Created here rather than at the field, so init() is the one required start-up call.
		this.log = LoggerFactory.getLogger(getClass());
		if (chainedPostLoadListener != null) {
			chainedPostLoadListener.addListener(this);
		}
		if (chainedSaveOrUpdateListener != null) {
			chainedSaveOrUpdateListener.addListener(this);
		}
	}

	@Override
	public void onPostLoad(PostLoadEvent postLoadEvent) {
		Object entity = postLoadEvent.getEntity();
		// Any other entity type passes through untouched.
		if (entity instanceof PolicyNode) {
			getLog().trace("onPostLoad, converting hstore map to properties");
			PolicyNode pn = (PolicyNode) entity;
			mapToProperties(pn);
		}
	}

	@Override
	public void onSaveOrUpdate(SaveOrUpdateEvent saveOrUpdateEvent)
			throws HibernateException {

		Object entity = saveOrUpdateEvent.getObject();
		if (entity instanceof PolicyNode) {
			getLog().trace("onSaveOrUpdate, updating hstore map");
			PolicyNode pn = (PolicyNode) entity;

			// get the transient values
			Map<String, String> tMap = pn.getTransientValues();

			// Existing nodes with a non-empty map get their current properties serialized into it.
			// A node with id 0, or with a null or empty map, is seeded from portal defaults
			// instead, and this happens even when the node is already persisted. Example: id 42
			// with map {stat_options=3} is serialized; id 0 is seeded from defaults.
			if (pn.getId() != 0 && tMap != null && tMap.size() != 0) {
				// we have values to save so save them
				pn.setTransientValues(propertiesToMap(pn));
			} else {
				// this is a new object, the inherited default opts need
				// applying
				applyDriverOptions(pn);
			}
		}
	}

	/**
	 * Compiles the driver options set in this object and stashes it
	 * into the transient map, which will then be persited to the database
	 */
	private Map<String, String> propertiesToMap(PolicyNode pn) {

		// check the hstore values
		Map<String, String> hstoreValues = (pn.getTransientValues() != null) ? pn
				.getTransientValues() : new HashMap<String, String>();

		// The map above is the node's own map when present, so it is mutated in place and any keys
		// this method does not write survive the save.
		if (getLog().isTraceEnabled()) {
			getLog().trace(
					"PN {}, generating transient map, currently: {}",
					pn.getName(), hstoreValues);
		}

		// perform a copy of the values
		hstoreValues.put("stat_options",
				Integer.toString(pn.getDriverStatisticsOptions()));

		// The "driver_options" key carries the IHostConfig value, not a separate property.
		hstoreValues.put("driver_options",
				Integer.toString(pn.getIHostConfig()));

		// A null id is written as "". mapToProperties skips empty values, so on reload the
		// property is left as it was rather than being set to null.
		hstoreValues.put("collector_group",
				pn.getCollectorGroupId() != null ? Integer.toString(pn
						.getCollectorGroupId()) : "");

		hstoreValues.put("update_interval",
				Integer.toString(pn.getIDriverUpdateInterval()));

		// Elements are joined with ",", and mapToProperties splits on the same character. For
		// example, ["a","b"] becomes "a,b". An empty list and a null list both become "".
		hstoreValues.put("net_test_servers", (pn.getNetworkTestServers() != null) ? String.join(",",
				pn.getNetworkTestServers()) : "");

		// Ports are turned into strings with toString, so {80, 443} becomes "80,443". The order
		// follows the set's iteration order.
		hstoreValues.put("traceroute_ports", (pn.getTraceroutePorts() != null) ? String.join(
				",", Collections2.transform(pn.getTraceroutePorts(),
						Functions.toStringFunction())) : "");

		hstoreValues.put("numautodeletedays",
				Integer.toString(pn.getNumAutoDeleteDays()));

		// Each block is written with toString, and on load each piece is passed back to new
		// CidrBlock(String).
		hstoreValues.put("advanced_whitelist", (pn.getAdvancedWhitelist() != null) ? String
				.join(",", Collections2.transform(pn.getAdvancedWhitelist(),
						Functions.toStringFunction())) : "");

		hstoreValues.put("report_retention_days",
				Integer.toString(pn.getCidRetentionPeriodDays()));

		hstoreValues.put("report_max_upload_count",
				Integer.toString(pn.getCidMaxUploadCount()));

		// Nullable like collector_group: null becomes "", and that value is later skipped on load.
		hstoreValues.put("hwmatchpercentage",
				pn.getHardwareMatchPercentage() != null ? Integer.toString(pn
						.getHardwareMatchPercentage()) : "");

		hstoreValues.put("opt_profile_id",
				pn.getOptimizationProfileId() != null ? Integer.toString(pn
						.getOptimizationProfileId()) : "");

		// The five optimization-profile lists use the stream joiner, with the same "," delimiter
		// and the same "" for null.
		hstoreValues
				.put("opt_exclude_paths",
						pn.getOptimizationProfileExcludePaths() != null ? pn
								.getOptimizationProfileExcludePaths().stream()
								.collect(Collectors.joining(",")) : "");

		hstoreValues
				.put("opt_exclude_procs",
						pn.getOptimizationProfileExcludeProcs() != null ? pn
								.getOptimizationProfileExcludeProcs().stream()
								.collect(Collectors.joining(",")) : "");

		hstoreValues
				.put("opt_raise_list",
						pn.getOptimizationProfileRaiseList() != null ? pn
								.getOptimizationProfileRaiseList().stream()
								.collect(Collectors.joining(",")) : "");

		hstoreValues
				.put("opt_lower_list",
						pn.getOptimizationProfileLowerList() != null ? pn
								.getOptimizationProfileLowerList().stream()
								.collect(Collectors.joining(",")) : "");

		hstoreValues.put("opt_terminate_list",
				pn.getOptimizationProfileTerminateList() != null ? pn
						.getOptimizationProfileTerminateList().stream()
						.collect(Collectors.joining(",")) : "");

		// Booleans are written as "true" or "false" and read back with Boolean.parseBoolean.
		hstoreValues.put("opt_activity_log",
				Boolean.toString(pn.isOptimizationProfileActivityLogging()));
		hstoreValues.put("opt_memory_trim",
				Boolean.toString(pn.isOptimizationProfileMemoryTrimming()));

		// The event-log sets follow the same comma-joined convention as the lists above.
		hstoreValues.put("event_log_logs",
				pn.getEventLogLogs() != null ? pn
						.getEventLogLogs().stream()
						.collect(Collectors.joining(",")) : "");
		hstoreValues.put("event_log_levels",
				pn.getEventLogLevels() != null ? pn
						.getEventLogLevels().stream()
						.collect(Collectors.joining(",")) : "");
		hstoreValues.put("event_log_ids",
				pn.getEventLogIds() != null ? pn
						.getEventLogIds().stream()
						.collect(Collectors.joining(",")) : "");

		if (getLog().isTraceEnabled()) {
			getLog().trace("PN {}, generating transient map, now: {}",
					pn.getName(), hstoreValues);
		}

		// When the node already had a map, this is that same instance; the caller still sets it
		// back on the node.
		return hstoreValues;
	}

	/**
	 * If this is a new object, then the driver options need to be initialized
	 * from the currently set portal defaults.
	 */
	private void applyDriverOptions(PolicyNode pn) {

		if (getLog().isTraceEnabled()) {
			getLog().trace("Initializing driver defaults on first save");
		}

		// The portal is fetched on each call. The new map replaces the node's existing one
		// completely, so no earlier keys survive.
		Portal portal = this.getPortalDao().getPortal();
		Map<String, String> hstoreValues = new HashMap<String, String>();
		// perform default application
		hstoreValues.put("stat_options",
				Integer.toString(portal.getDefaultDriverStatisticsOptions()));
		hstoreValues.put("driver_options",
				Integer.toString(portal.getDefaultIHostConfig()));
		hstoreValues.put(
				"collector_group",
				portal.getDefaultCollectorGroupId() != null ? Integer
						.toString(portal.getDefaultCollectorGroupId()) : "");
		hstoreValues.put("update_interval",
				Integer.toString(portal.getDefaultIDriverUpdateInterval()));

		hstoreValues.put("net_test_servers", (portal
				.getDefaultNetworkTestServers() != null) ? String.join(",",
				portal.getDefaultNetworkTestServers()) : "");

		hstoreValues.put("traceroute_ports", (portal
				.getDefaultTraceroutePorts() != null) ? String.join(",",
				Collections2.transform(portal.getDefaultTraceroutePorts(),
						Functions.toStringFunction())) : "");

		hstoreValues.put("numautodeletedays",
				Integer.toString(portal.getDefaultNumAutoDeleteDays()));

		hstoreValues
				.put("advanced_whitelist",
						(portal.getDefaultAdvancedWhitelist() != null) ? String
								.join(",",
										Collections2.transform(
												portal.getDefaultAdvancedWhitelist(),
												Functions.toStringFunction())) : "");

		hstoreValues.put("report_retention_days",
				Integer.toString(portal.getDefaultCidRetentionPeriodDays()));
		hstoreValues.put("report_max_upload_count",
				Integer.toString(portal.getDefaultCidMaxUploadCount()));

		hstoreValues.put(
				"hwmatchpercentage",
				portal.getDefaultHardwareMatchPercentage() != null ? Integer
						.toString(portal.getDefaultHardwareMatchPercentage()) : "");

		hstoreValues
				.put("opt_profile_id",
						portal.getDefaultOptimizationProfileId() != null ? Integer
								.toString(portal
										.getDefaultOptimizationProfileId())
								: "");

		hstoreValues
				.put("opt_exclude_paths",
						portal.getDefaultOptimizationProfileExcludePaths() != null ? portal
								.getDefaultOptimizationProfileExcludePaths()
								.stream().collect(Collectors.joining(",")) : "");

		hstoreValues
				.put("opt_exclude_procs",
						portal.getDefaultOptimizationProfileExcludeProcs() != null ? portal
								.getDefaultOptimizationProfileExcludeProcs()
								.stream().collect(Collectors.joining(",")) : "");

		// Keys are written in a different order here than in propertiesToMap, which has no effect
		// because the map is a HashMap.
		hstoreValues.put("opt_activity_log",
				Boolean.toString(portal
						.isDefaultOptimizationProfileActivityLogging()));
		hstoreValues.put("opt_memory_trim",
				Boolean.toString(portal
						.isDefaultOptimizationProfileMemoryTrimming()));

		hstoreValues
				.put("opt_raise_list",
						portal.getDefaultOptimizationProfileRaiseList() != null ? portal
								.getDefaultOptimizationProfileRaiseList()
								.stream().collect(Collectors.joining(",")) : "");

		hstoreValues
				.put("opt_lower_list",
						portal.getDefaultOptimizationProfileLowerList() != null ? portal
								.getDefaultOptimizationProfileLowerList()
								.stream().collect(Collectors.joining(",")) : "");

		hstoreValues
				.put("opt_terminate_list",
						portal.getDefaultOptimizationProfileTerminateList() != null ? portal
								.getDefaultOptimizationProfileTerminateList()
								.stream().collect(Collectors.joining(",")) : "");

		hstoreValues.put("event_log_logs",
				portal.getDefaultEventLogLogs() != null ? portal
						.getDefaultEventLogLogs().stream()
						.collect(Collectors.joining(",")) : "");
		hstoreValues.put("event_log_levels",
				portal.getDefaultEventLogLevels() != null ? portal
						.getDefaultEventLogLevels().stream()
						.collect(Collectors.joining(",")) : "");
		hstoreValues.put("event_log_ids",
				portal.getDefaultEventLogIds() != null ? portal
						.getDefaultEventLogIds().stream()
						.collect(Collectors.joining(",")) : "");

		// The defaults map must be in place before mapToProperties at the end, which reads it back
		// from the node.
		pn.setTransientValues(hstoreValues);

		// These four defaults are copied directly onto the node and never pass through the map.
		pn.setUserDocFolders(portal.getDefaultUserDocFolders());
		pn.setUserDocExtensions(portal.getDefaultUserDocExtensions());
		pn.setStatisticsCollectionInterval(portal.getDefaultStatisticsCollectionInterval());
		pn.setStatisticsNumberOfProcesses(portal.getDefaultStatisticsNumberOfProcesses());
		// Parsing the new map back makes the in-memory properties match the defaults that will be
		// stored. Without this step they would keep their pre-save values.
		mapToProperties(pn);
	}

	/**
	 * Converts any driver options stored in the hstore map to the actual
	 * properties
	 */
	private void mapToProperties(PolicyNode pn) {

		// A null map leaves every property unchanged.
		Map<String, String> hstoreValues = pn.getTransientValues();
		if (hstoreValues != null) {

			if (getLog().isTraceEnabled()) {
				getLog().trace(
						"PN {}, converting hstore values {} to actual",
						pn.getName(), hstoreValues);
			}

			// transfer to mapped values
			String value = hstoreValues.get("stat_options");
			// A missing or empty value leaves the property as it is. A non-numeric value makes
			// Integer.parseInt throw NumberFormatException, which aborts the load or save.
			if (StringUtils.isNotEmpty(value))
				pn.setDriverStatisticsOptions(Integer.parseInt(value));

			value = hstoreValues.get("driver_options");
			if (StringUtils.isNotEmpty(value))
				pn.setIHostConfig(Integer.parseInt(value));

			value = hstoreValues.get("collector_group");
			if (StringUtils.isNotEmpty(value))
				pn.setCollectorGroupId(Integer.parseInt(value));

			value = hstoreValues.get("update_interval");
			if (StringUtils.isNotEmpty(value))
				pn.setIDriverUpdateInterval(Integer.parseInt(value));

			value = hstoreValues.get("net_test_servers");
			if (StringUtils.isNotEmpty(value)) {
				// "\\," is a regex-escaped comma. Trailing empty pieces are dropped by split, so
				// "a,b," gives [a, b]. Arrays.asList returns a fixed-size list, so callers cannot
				// add elements to it.
				pn.setNetworkTestServers(Arrays.asList(value.split("\\,")));
			}

			value = hstoreValues.get("traceroute_ports");
			if (StringUtils.isNotEmpty(value)) {
				// Collections2.transform is a lazy view. Copying it into a HashSet runs the
				// parsing now and collapses duplicates, so "80,80,443" gives {80, 443}.
				pn.setTraceroutePorts(Sets.newHashSet(Collections2.transform(
						Arrays.asList(value.split("\\,")),
						new Function<String, Integer>() {
							@Override
							public Integer apply(final String f) {
								// There is no trimming, so a stored value such as "80, 443" throws
								// NumberFormatException on " 443".
								return Integer.parseInt(f);
							}
						})));
			}

			value = hstoreValues.get("numautodeletedays");
			if (StringUtils.isNotEmpty(value))
				pn.setNumAutoDeleteDays(Integer.parseInt(value));

			value = hstoreValues.get("advanced_whitelist");
			if (StringUtils.isNotEmpty(value)) {
				// No copy is made here, so the lazy view builds new CidrBlock objects each time
				// the collection is iterated.
				pn.setAdvancedWhitelist(Collections2.transform(
						Arrays.asList(value.split("\\,")),
						new Function<String, CidrBlock>() {
							@Override
							public CidrBlock apply(final String f) {
								return new CidrBlock(f);
							}
						}));

			}
			value = hstoreValues.get("report_retention_days");
			if (StringUtils.isNotEmpty(value))
				pn.setCidRetentionPeriodDays(Integer.parseInt(value));

			value = hstoreValues.get("report_max_upload_count");
			if (StringUtils.isNotEmpty(value))
				pn.setCidMaxUploadCount(Integer.parseInt(value));

			value = hstoreValues.get("hwmatchpercentage");
			if (StringUtils.isNotEmpty(value))
				pn.setHardwareMatchPercentage(Integer.parseInt(value));

			value = hstoreValues.get("opt_profile_id");
			if (StringUtils.isNotEmpty(value))
				pn.setOptimizationProfileId(Integer.parseInt(value));

			value = hstoreValues.get("opt_exclude_paths");
			// A HashSet drops duplicates and the original order, so "p,q,p" reloads as {p, q}.
			if (StringUtils.isNotEmpty(value))
				pn.setOptimizationProfileExcludePaths(Sets.newHashSet(value
						.split("\\,")));

			value = hstoreValues.get("opt_exclude_procs");
			if (StringUtils.isNotEmpty(value))
				pn.setOptimizationProfileExcludeProcs(Sets.newHashSet(value
						.split("\\,")));

			value = hstoreValues.get("opt_activity_log");
			// Any value other than a case-insensitive "true" parses as false.
			if (StringUtils.isNotEmpty(value))
				pn.setOptimizationProfileActivityLogging(Boolean
						.parseBoolean(value));

			value = hstoreValues.get("opt_memory_trim");
			if (StringUtils.isNotEmpty(value))
				pn.setOptimizationProfileMemoryTrimming(Boolean
						.parseBoolean(value));

			value = hstoreValues.get("opt_raise_list");
			if (StringUtils.isNotEmpty(value))
				pn.setOptimizationProfileRaiseList(Sets.newHashSet(value
						.split("\\,")));

			value = hstoreValues.get("opt_lower_list");
			if (StringUtils.isNotEmpty(value))
				pn.setOptimizationProfileLowerList(Sets.newHashSet(value
						.split("\\,")));

			value = hstoreValues.get("opt_terminate_list");
			if (StringUtils.isNotEmpty(value))
				pn.setOptimizationProfileTerminateList(Sets.newHashSet(value
						.split("\\,")));

			// The event-log values reload as String sets, split on the same comma delimiter.
			value = hstoreValues.get("event_log_logs");
			if (StringUtils.isNotEmpty(value))
				pn.setEventLogLogs(Sets.newHashSet(value
						.split("\\,")));
			value = hstoreValues.get("event_log_levels");
			if (StringUtils.isNotEmpty(value))
				pn.setEventLogLevels(Sets.newHashSet(value
						.split("\\,")));
			value = hstoreValues.get("event_log_ids");
			if (StringUtils.isNotEmpty(value))
				pn.setEventLogIds(Sets.newHashSet(value
						.split("\\,")));
		}
	}
}
