package com.bellator.identity.imanager.backend.dao.data.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.HealthResultFactor;
import com.bellator.identity.common.data.HealthResultFactorComponent;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.imanager.backend.dao.data.HealthProductDao;

import java.sql.Types;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Concrete implementation for updating health product information based
 * on the latest health check result.
 * 
 */
public class DefaultHealthProductDaoImpl extends JdbcDaoSupport implements HealthProductDao {
	
	/** 
	 * String used by health check to indicate that the name/version are not applicable to the specific
	 * health check being performed
	 */
	private static final String NA_STRING = "NA";
	
	/**
	 * The health product information table name
	 */
	private static final String HEALTH_PRODUCT_INFO_TABLE_NAME = "tnt_config.healthproductinfo";
	
	private static final String DELETE_INFO_QUERY =
		"delete from " + HEALTH_PRODUCT_INFO_TABLE_NAME + " where nodeid = ?";
	
	private static final String INSERT_INFO_QUERY =
		"insert into " + HEALTH_PRODUCT_INFO_TABLE_NAME + "(nodeid, name, vendor, version, type, active, rtpactive) values (?, ?, ?, ?, ?, ?, ?)";
	
	private static final String ACTIVE_COMPONENT_NAME = "Active";
	private static final String RTP_ACTIVE_COMPONENT_NAME = "Protect";
	private static final String NAME_COMPONENT_NAME = "Name";
	private static final String VERSION_COMPONENT_NAME = "Version";
	private static final String VENDOR_COMPONENT_NAME = "Vendor";
	
	private static final LoggingObject LOG = LoggingObject.createLog(DefaultHealthProductDaoImpl.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateHealthProductInformation(Node node) throws DataAccessException {
		
		if(LOG.isDebugEnabled()) {
			LOG.debug("Updating health product information for node: " + node);
		}
		
		// Remove the old ones, no matter what
		if(LOG.isDebugEnabled()) {
			LOG.debug("Deleting previous product information");
		}
		getJdbcTemplate().update(
			DELETE_INFO_QUERY, 
			new Object[] { node.getId() }, 
			new int[] { Types.INTEGER }
		);
		
		// Now, check if health data is available, if not quit
		if(node.getHealthCheckResult() == null) {
			return;
		}
		
		// Regenerate
		if(LOG.isDebugEnabled()) {
			LOG.debug("Adding product information");
		}
		for(Object hrfObj : node.getHealthCheckResult().getHealthResultFactors()) {
			HealthResultFactor hrf = (HealthResultFactor)hrfObj;
			updateHealthProductInformation(node, hrf);
		}
	}

	/**
	 * Update the health product information for an individual factor.
	 * @param n The associated node.
	 * @param f The health factor for which information is being updated
	 * @throws DataAccessException If data access fails.
	 */
	private void updateHealthProductInformation(Node n, HealthResultFactor f) throws DataAccessException {

		String name = null;
		String vendor = null;
		String version = null;
		String activeString = null;
		String rtpActiveString = null;

		// Grab all the needed components
		for(Object hrfcObj : f.getComponents()) {
			HealthResultFactorComponent c = (HealthResultFactorComponent)hrfcObj;

			String fcName = c.getName();
			String existValue = c.getExistingValue();
			
			// Set to null if not applicable to this health check
			if(NA_STRING.equals(existValue)) {
				existValue = null;
			}
			
			if(fcName.equals(NAME_COMPONENT_NAME)) {
				name = existValue;
				
			} else if(fcName.equals(VENDOR_COMPONENT_NAME)) {
				vendor = existValue;
				
			} else if(fcName.equals(VERSION_COMPONENT_NAME)) {
				version = existValue;
				
			} else if(fcName.equals(ACTIVE_COMPONENT_NAME)) {
				activeString = existValue;
				
			} else if(fcName.equals(RTP_ACTIVE_COMPONENT_NAME)) {
				rtpActiveString = existValue;
			}
		}
		
		// Only bother with the needed components
		if(StringUtil.defined(name) &&
			StringUtil.defined(vendor)
		) {
			if(LOG.isDebugEnabled()) {
				LOG.debug(
					"Adding product information:  " +
					"type = " + f.getType() + 
					", name = " + name + 
					", vendor = " + vendor + 
					", version = " + version + 
					", active = " + activeString +
					", RTP active = " + rtpActiveString
				);
			}
			getJdbcTemplate().update(
				INSERT_INFO_QUERY, 
				new Object[] { 
					n.getId(),
					name,
					vendor,
					version,
					f.getType(),
					isYes(activeString),
					isYes(rtpActiveString)
				}, 
				new int[] { 
					Types.INTEGER,
					Types.VARCHAR,
					Types.VARCHAR,
					Types.VARCHAR,
					Types.SMALLINT,
					Types.BOOLEAN,
					Types.BOOLEAN
				}
			);
		}
	}
	
	/**
	 * Detect a "yes" string value
	 * @param yesValue A string value that should be either yes or no.  <code>null</code> returns FALSE.
	 * @return TRUE if value indicates that it is enabled, FALSE otherwise.
	 */
	private Boolean isYes(String yesValue) {
		
		// No value implies false
		if(!StringUtil.defined(yesValue)) {
			return Boolean.FALSE;
		}
		
		// Case-insensitive check for yes
		return yesValue.equalsIgnoreCase("yes");
	}

}
