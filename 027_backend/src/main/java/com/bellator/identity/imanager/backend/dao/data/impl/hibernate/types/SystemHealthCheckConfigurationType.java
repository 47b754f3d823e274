/*
 * Persists a SystemHealthCheckConfiguration as an XML string in a VARCHAR column. Reading and
 * writing both depend on a shared static decoder that needs a DataObjectFactory, which initDecoder
 * fetches lazily from the global bean factory. Until that factory exists, assemble returns null
 * and disassemble writes null. Older rows may hold Base64 text instead of XML; assemble detects
 * this and decodes it first.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.backend.util.BeanFactoryHolder;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.SystemHealthCheckConfiguration;
import com.bellator.identity.common.data.SystemHealthCheckConfigurationXmlDecoder;
import com.bellator.identity.common.data.SystemHealthCheckConfigurationXmlSerializableAdapter;

import java.io.Serializable;
import java.sql.Types;

import org.bouncycastle.util.encoders.Base64;
import org.hibernate.HibernateException;

public class SystemHealthCheckConfigurationType extends AbstractUserType
{
	/**
	 * Shared by all instances; its factory is set by the first call that finds it unset while the
	 * bean factory is available.
	 */
	private static final SystemHealthCheckConfigurationXmlDecoder HEALTH_CONFIG_DECODER = new SystemHealthCheckConfigurationXmlDecoder();
	
	public SystemHealthCheckConfigurationType()
	{
		super(SystemHealthCheckConfiguration.class, Types.VARCHAR);
	}

	/** @inheritDoc */
	public Object assemble(Serializable cached, Object owner) throws HibernateException
	{
		SystemHealthCheckConfiguration sysHealthConfig = null;
		if (cached != null)
		{
			try 
			{
				// Stored as a plain XML string
				if (initDecoder())
				{
					String xmlString = cached.toString();
					// XML begins with '<' and Base64 text never contains that character, so the
					// first character is enough to tell the two formats apart.
					if (!xmlString.startsWith("<"))
					{
						// If doesn't start with '<', then encoded (from legacy db), so decode
						if (getLog().isDebugEnabled())
						{
							getLog().debug("Health config in legacy base64 format - decoding");
						}
						xmlString = new String(Base64.decode(xmlString.getBytes()));
					}
					sysHealthConfig = HEALTH_CONFIG_DECODER.decodeXml(xmlString);
				}
				else
				{
					getLog().warn("Decoder not initialized yet");
				}
			} 
			catch (Exception exc) 
			{
				throw new HibernateException(exc);
			}
		}
		return sysHealthConfig;
	}

	/**
	 * @return <code>true</code> if the decoder has been initialized, <code>false</code> otherwise
	 */
	private boolean initDecoder()
	{
		// Looks up the dataObjectFactory bean only when the decoder has none and the bean factory
		// is available, so later calls cost just the null checks.
		if ((HEALTH_CONFIG_DECODER.getDataObjectFactory() == null) && 
			(BeanFactoryHolder.getBeanFactory() != null))
		{
			HEALTH_CONFIG_DECODER.setDataObjectFactory(
				(DataObjectFactory) BeanFactoryHolder.getBeanFactory().getBean("dataObjectFactory"));
		}
		return (HEALTH_CONFIG_DECODER.getDataObjectFactory() != null);
	}
	
	/** @inheritDoc */
	public Serializable disassemble(Object value) throws HibernateException
	{
		String xml = null;
		if (value != null)
		{
			// Stored as a plain XML string
			if (!initDecoder())
			{
				getLog().warn("Decoder not initialized yet");
				return null;
			}
			xml = new SystemHealthCheckConfigurationXmlSerializableAdapter((SystemHealthCheckConfiguration)value).toXml();
		}
		return xml;
	}

	/** @inheritDoc */
	public Object deepCopy(Object value) throws HibernateException
	{
		// Builds the copy with the dataObjectFactory bean's copy method, looking the bean up on
		// every call.
		return value != null ?
		        ((DataObjectFactory) BeanFactoryHolder.getBeanFactory().getBean("dataObjectFactory"))
		                .createSystemHealthCheckConfiguration((SystemHealthCheckConfiguration)value) : value;
	}

	/** @inheritDoc */
	public boolean isMutable()
	{
		// As defined by UserType, this is ok
		return true;
	}
}
