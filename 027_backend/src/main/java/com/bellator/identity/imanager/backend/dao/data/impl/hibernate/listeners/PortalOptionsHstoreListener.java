/*
 * Runs after Hibernate loads an entity and, for portals, turns the loaded key/value string map
 * into typed portal settings. These are the SMTP password (decrypted with the portal's activation
 * key), the SMTP encryption type and the default file-write detail level and process owner. The
 * map is then cleared through the DefaultPortal setter. Both init and the setters are wired
 * externally: init creates the logger and joins the chained post-load listener, so it has to run
 * before the first onPostLoad, which would otherwise hit a null logger.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import com.bellator.identity.common.data.DefaultPortal;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.SmtpEncryptionType;
import com.bellator.identity.common.data.stats.FileWriteDetail;
import com.bellator.identity.imanager.backend.dao.data.impl.AbstractPasswordEncryptionUtil;

import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PostLoadEventListener;
import org.springframework.dao.DataAccessResourceFailureException;

public class PortalOptionsHstoreListener implements PostLoadEventListener 
{
	private ChainedPostLoadListener chainedPostLoadListener;
	private org.slf4j.Logger log;
	private AbstractPasswordEncryptionUtil passwordEncryptionUtil = null;
	
	public ChainedPostLoadListener getChainedPostLoadListener() {
		return chainedPostLoadListener;
	}
	public void setChainedPostLoadListener(
			ChainedPostLoadListener chainedPostLoadListener) 
	{
		this.chainedPostLoadListener = chainedPostLoadListener;
	}
	
	private org.slf4j.Logger getLog()
	{
		return log;
	}
	
	/**
	 * Registration is skipped silently when no chained listener is set, and then this listener
	 * only runs if Hibernate calls it directly.
	 */
	public void init()
	{
		log = org.slf4j.LoggerFactory.getLogger(getClass());
		
		if(this.chainedPostLoadListener != null)
		{
			this.chainedPostLoadListener.addListener(this);
		}
	}
	
	public AbstractPasswordEncryptionUtil getPasswordEncryptionUtil() {
		return passwordEncryptionUtil;
	}
	public void setPasswordEncryptionUtil(
			AbstractPasswordEncryptionUtil passwordEncryptionUtil) 
	{
		this.passwordEncryptionUtil = passwordEncryptionUtil;
	}

	@Override
	public void onPostLoad(PostLoadEvent postLoadEvent) 
	{
		Object entity = postLoadEvent.getEntity();
		if(entity instanceof Portal)
		{
			getLog().trace("onPostLoad, converting hstore map to properties");
			mapToProperties((Portal)entity);
		}
	}
	
	private void mapToProperties(Portal pt)
	{
		// move hstore values into actual values
		Map<String, String> hstoreValues = pt.getTransientValues();
		String value = null;
		if(hstoreValues != null)
		{
			if(getLog().isTraceEnabled())
				getLog().trace("converting hstore values {} to actual", hstoreValues);
			// SMTP password
			value = hstoreValues.get("smtpPassword");
			// Decryption needs both the activation key and the encryption util. If either is
			// missing, only a warning is logged and the portal's SMTP password is not set from the
			// map.
			if(StringUtils.isNotEmpty(value))
			{
				if(pt.getActivationKey() != null && getPasswordEncryptionUtil() != null)
				{
					try 
					{
						pt.setSmtpPassword(
								getPasswordEncryptionUtil().decryptPassword(
										value, 
										pt.getActivationKey()));
					} 
					catch (SQLException e) 
					{
						// The checked SQLException from decryption is rethrown as Spring's
						// unchecked data-access exception, so a bad password aborts the load.
						throw new DataAccessResourceFailureException("Failed to decode password", e);
					}
				}
				else
				{
					getLog().warn("Cannot decrypt password, key is {}, password util is {}", 
							pt.getActivationKey(), getPasswordEncryptionUtil());
				}
			}
			
			// SMTP encryption type
			value = hstoreValues.get("smtpEncryptionType");
			if(StringUtils.isNotEmpty(value))
			{
				// The stored name is upper-cased before the enum lookup, so a lower-case value
				// still matches. An unknown name throws IllegalArgumentException out of the load.
				// A missing or empty entry yields NONE.
				pt.setSmtpEncryptionType(SmtpEncryptionType.valueOf(value.toUpperCase()));
			}
			else
			{
				pt.setSmtpEncryptionType(SmtpEncryptionType.NONE);
			}
			if(getLog().isTraceEnabled())
				getLog().trace("post-load init, password defined {}, type {}", 
						StringUtils.isNotEmpty(pt.getSmtpPassword()), 
						pt.getSmtpEncryptionType());
			
			// file write detail level
			value = hstoreValues.get("file_write_detail_level");
			// Unlike the encryption type, these names are not upper-cased, so the stored text must
			// match the enum constant exactly. A missing entry leaves the portal's current value
			// untouched.
			if(StringUtils.isNotEmpty(value))
			{
				pt.setDefaultProcessFileWriteDetailLevel(
						FileWriteDetail.Level.valueOf(value));
			}
			value = hstoreValues.get("file_write_detail_process_owner");
			if(StringUtils.isNotEmpty(value))
			{
				pt.setDefaultProcessFileWriteDetailProcessOwner(
						FileWriteDetail.ProcessOwner.valueOf(value));
			}
			if(getLog().isTraceEnabled())
				getLog().trace("post-load init, file write detail {}, depth {}", 
					pt.getDefaultProcessFileWriteDetailLevel(), 
					pt.getDefaultProcessFileWriteDetailDepth());
			
			// done, remove 
			((DefaultPortal)pt).setDriverOptionsTransientValues(null);
		}
	}
}
