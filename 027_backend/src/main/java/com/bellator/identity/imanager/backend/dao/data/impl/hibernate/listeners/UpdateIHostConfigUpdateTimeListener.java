package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.SystemHealthCheckConfiguration;

import java.util.Date;

import org.hibernate.Session;
import org.hibernate.event.PreUpdateEvent;

/**
 * This listener will update the {@link Node}'s
 * iHostConfigUpdateTime property when any of the Node's
 * iHostConfig,
 * iDriverUpdateInterval
 * or
 * systemHealthCheckConfiguration properties have changed.
 */
public class UpdateIHostConfigUpdateTimeListener extends
		AbstractNodeConfigUpdateListener {

	/**
	 * This method will interrogate the incoming object's old state to find the
	 * previous value of the Node's iHostConfig, iDriverUpdateInterval and
	 * systemHealthCheckConfiguration properties (if
	 * they exist). Otherwise, it will load the previously persisted node in a
	 * new session to find the
	 * values. If the old iHostConfig or iDriverUpdateInterval cannot be
	 * located,
	 * <code>null</code>
	 * is returned. Otherwise, an Object array is returned containing the old
	 * iHostConfig Integer as the first element,
	 * old iDriverUpdateInterval Integer as the second element, and older
	 * systemHealthCheckConfiguration as the third
	 * element.
	 */
	private Object[] getOldHostConfigValues(final Node n, final Object[] oldState) {
		// oldState can be null. Any value missing from it is then taken from a fresh load below.
		// The property indexes must already have been resolved by onPreUpdate.
		Integer oldConfig = (oldState != null) ? (Integer) oldState[nodeIHostConfigPropertyIndex] : null;
		Integer oldInterval = (oldState != null) ? (Integer) oldState[nodeIDriverUpdateIntervalPropertyIndex] : null;
		SystemHealthCheckConfiguration oldHealthConfig = (oldState != null) ? (SystemHealthCheckConfiguration) oldState[nodeSystemHealthCheckConfigurationPropertyIndex]
				: null;
		Session session = null;
		try {
			// A null health config on its own also forces a database load, so a node without one
			// is reloaded on every update.
			if (oldConfig == null || oldInterval == null
					|| oldHealthConfig == null) {
				if (isDebugEnabled())
					debug("No old state available - loading previous value");
				// A separate session is used so the load reads the stored row and not the instance
				// held by the session being flushed. The finally block always closes it.
				session = openSession();
				Node loadedNode = (Node) session.get(n.getClass(),
						n.getId());
				if (isDebugEnabled())
					debug("Loaded previous state: " + loadedNode);
				oldConfig = (loadedNode != null) ? loadedNode
						.getIHostConfig() : null;
				oldInterval = (loadedNode != null) ? loadedNode
						.getIDriverUpdateInterval() : null;
				oldHealthConfig = (loadedNode != null) ? loadedNode
						.getSystemHealthCheckConfiguration() : null;
			}
		} finally {
			if (session != null)
				session.close();
		}
		// Only the host config and interval are required. The health config may be null in the
		// result, and a node that cannot be loaded yields null.
		if (oldConfig != null && oldInterval != null)
			return new Object[] { oldConfig, oldInterval, oldHealthConfig };
		else
			return null;
	}

	private void updateIHostConfigUpdateTimeForNodeUpdate(final Node node,
			final Object[] currentState, final Object[] oldState) {
		if (isDebugEnabled())
			debug("Pre-node update.  Determining of IHostConfigUpdateTime needs updating for node: "
					+ node.getName());
		Object[] oldConfigValues = getOldHostConfigValues(node, oldState);
		if (oldConfigValues == null) {
			warn("Could not get object previous state.  Not changing update time");
			return;
		}
		Integer newIHostConfig = (currentState != null) ? (Integer) currentState[nodeIHostConfigPropertyIndex]
				: null;
		Integer newUpdateInterval = (currentState != null) ? (Integer) currentState[nodeIDriverUpdateIntervalPropertyIndex]
				: null;
		SystemHealthCheckConfiguration newHealthConfig = (currentState != null) ? (SystemHealthCheckConfiguration) currentState[nodeSystemHealthCheckConfigurationPropertyIndex]
				: null;
		if (isDebugEnabled()) {
			debug("Old config: " + oldConfigValues[0] + ", new config: "
					+ newIHostConfig);
			debug("Old interval: " + oldConfigValues[1] + ", new interval: "
					+ newUpdateInterval);
			debug("Old health config:" + oldConfigValues[2]
					+ ", new health config: "
					+ newHealthConfig);
		}
		// A change in any one of the three values is enough to stamp a new time.
		if (!ObjectUtil.equals(oldConfigValues[0], newIHostConfig)
				|| !ObjectUtil.equals(oldConfigValues[1], newUpdateInterval)
				|| !ObjectUtil.equals(oldConfigValues[2], newHealthConfig)) {
			if (isDebugEnabled())
				debug("I-Host config and/or update interval and/or health config has changed.  Updating update-time");
			// The new time is written into the state array Hibernate uses for this update, so it
			// reaches the database in the same statement. The entity's own field is not set here.
			currentState[nodeIHostConfigUpdateTimePropertyIndex] = new Date();
		}
	}

	public boolean onPreUpdate(final PreUpdateEvent event) {
		// Try to find generated index values (only if this is a Node update
		// object)
		if (event.getEntity() instanceof Node) {
			// The indexes are resolved once, from the first Node persister seen; -1 means not yet
			// resolved. The lock stops two concurrent first updates from resolving them at the
			// same time.
			synchronized (this) {
				if (nodeIHostConfigPropertyIndex == -1)
					setupNodeConfigPropertyIndexes(event.getPersister());
			}
			updateIHostConfigUpdateTimeForNodeUpdate(
					(Node) event.getEntity(),
					event.getState(), event.getOldState());
		}
		// We must return false to indicate that we did not veto the action
		return false;
	}
}
