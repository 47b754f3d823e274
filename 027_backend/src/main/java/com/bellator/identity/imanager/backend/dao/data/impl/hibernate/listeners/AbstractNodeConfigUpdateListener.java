package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import com.bellator.common.logging.LoggingObject;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.event.PreUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Each property index stays -1 until setupNodeConfigPropertyIndexes finds a property with the
 * configured name on the entity.
 */
public abstract class AbstractNodeConfigUpdateListener extends LoggingObject implements PreUpdateEventListener, BeanFactoryAware {
	private String nodeIHostConfigPropertyName;
	private String nodeIHostConfigUpdateTimePropertyName;
	private String nodeIDriverUpdateIntervalPropertyName;
	private String nodeSystemHealthCheckConfigurationPropertyName;
	/**
	 * An index still at -1 after the scan means the entity has no property with that name, so it
	 * must not be used for array access.
	 */
	protected int nodeIHostConfigPropertyIndex = -1;
	protected int nodeIHostConfigUpdateTimePropertyIndex = -1;
	protected int nodeIDriverUpdateIntervalPropertyIndex = -1;
	protected int nodeSystemHealthCheckConfigurationPropertyIndex = -1;
	private BeanFactory beanFactory;
	private String sessionFactoryBeanName;
	
	@Override
	public void setBeanFactory(BeanFactory beanFactory)	throws BeansException {
		this.beanFactory = beanFactory;
	}
	
	protected BeanFactory getBeanFactory() {
		return this.beanFactory;
	}

	public String getSessionFactoryBeanName() {
		return sessionFactoryBeanName;
	}

	public void setSessionFactoryBeanName(String sessionFactoryBeanName) {
		this.sessionFactoryBeanName = sessionFactoryBeanName;
	}
	
	/**
	 * Opens a new session on every call, and the caller must close it. The bean with the
	 * configured name must be a SessionFactory, or the cast throws.
	 */
	protected Session openSession() {
		// open a new session
		return ((SessionFactory)beanFactory.getBean(getSessionFactoryBeanName())).openSession();
	}

	public String getNodeIHostConfigPropertyName() {
		return nodeIHostConfigPropertyName;
	}

	public void setNodeIHostConfigPropertyName(String nodeIHostConfigPropertyName) {
		this.nodeIHostConfigPropertyName = nodeIHostConfigPropertyName;
	}

	public String getNodeIHostConfigUpdateTimePropertyName() {
		return nodeIHostConfigUpdateTimePropertyName;
	}

	public void setNodeIHostConfigUpdateTimePropertyName(String nodeIHostConfigUpdateTimePropertyName) {
		this.nodeIHostConfigUpdateTimePropertyName = nodeIHostConfigUpdateTimePropertyName;
	}

	public String getNodeIDriverUpdateIntervalPropertyName() {
		return nodeIDriverUpdateIntervalPropertyName;
	}

	public void setNodeIDriverUpdateIntervalPropertyName(String nodeIDriverUpdateIntervalPropertyName) {
		this.nodeIDriverUpdateIntervalPropertyName = nodeIDriverUpdateIntervalPropertyName;
	}

	public String getNodeSystemHealthCheckConfigurationPropertyName() {
		return nodeSystemHealthCheckConfigurationPropertyName;
	}

	public void setNodeSystemHealthCheckConfigurationPropertyName(String nodeSystemHealthCheckConfigurationPropertyName) {
		this.nodeSystemHealthCheckConfigurationPropertyName = nodeSystemHealthCheckConfigurationPropertyName;
	}

	/**
	 * All four property names must be set before this runs, because a null name makes its equals
	 * call throw. Only the first matching name is assigned, so if two configured names are equal,
	 * the later index is never set.
	 */
	protected void setupPropertyIndex(String propName, int propIndex) {
		// if the property for the node config is found index of the property is found store it
		if (getNodeIHostConfigPropertyName().equals(propName)) {
			if (isDebugEnabled()) {debug("Found config at index: "+propIndex);}
			nodeIHostConfigPropertyIndex = propIndex;
		// if the property for the node config time is found index of the property is found store it
		} else if (getNodeIHostConfigUpdateTimePropertyName().equals(propName)) {
			if (isDebugEnabled()) {debug("Found update-time at index: "+propIndex);}
			nodeIHostConfigUpdateTimePropertyIndex = propIndex;
		// if the property for the node driver update interval time is found index of the property is found store it
		} else if (getNodeIDriverUpdateIntervalPropertyName().equals(propName)) {
			if (isDebugEnabled()) {debug("Found update interval at index: "+propIndex);}
			nodeIDriverUpdateIntervalPropertyIndex = propIndex;
		// if the property for the node system health check configuration map is found index of the property is found store it
		} else if (getNodeSystemHealthCheckConfigurationPropertyName().equals(propName)) {
			if (isDebugEnabled()) {debug("Found health config at index: "+propIndex);}
			nodeSystemHealthCheckConfigurationPropertyIndex = propIndex;
		}
	}
	
	/**
	 * Each index is the property's position in getPropertyNames. For example, if the names are [a,
	 * config, b], the config index becomes 1. Indexes are not reset first, so a second call with
	 * another persister keeps any earlier value whose property is absent.
	 */
	protected void setupNodeConfigPropertyIndexes(EntityPersister ep) {
		if (isDebugEnabled()) {debug("Determining property index for node property: "+getNodeIHostConfigPropertyName());}
		// get an array of the current property names of the entity
		String[] propNames = ep.getClassMetadata().getPropertyNames();
		// loop through all the properties
		for (int i = 0, length = propNames.length; i < length; i++) {
			if (isDebugEnabled()) {debug("Checking: "+propNames[i]);}
			// setup the property index for the current property in the list
			setupPropertyIndex(propNames[i], i);
		}
	}

}
