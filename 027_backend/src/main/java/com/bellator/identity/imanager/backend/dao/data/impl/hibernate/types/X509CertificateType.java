package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.common.security.CertUtil;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.sql.Types;

import org.hibernate.HibernateException;

/**
 * Stores an X509 certificate in the database as encoded text.
 * <p>	
 * 	Encoding and decoding are done with {@link CertUtil}.
 */
public class X509CertificateType extends AbstractUserType
{
	public X509CertificateType()
	{
		// The certificate is kept as text in a VARCHAR column.
		super(X509Certificate.class, Types.VARCHAR);
	}
	
	/** @inheritDoc */
	public Object assemble(Serializable cached, Object owner) throws HibernateException
	{
		X509Certificate cert = null;
		if (cached != null)
		{
		    // Ignore legacy encrypted values - these cannot be decrypted
			if(cached.toString().indexOf("TNT CERT") > 0)
            {
                getLog().warn("Found legacy encrypted X509 certificate.  Cannot decrypt");
            }
			else
			{
    			try 
    			{
    				// Any other decode failure is wrapped in HibernateException.
    				cert = CertUtil.decodeCertificate(cached.toString());
    			} 
    			catch (Exception exc) 
    			{
    				throw new HibernateException(exc);
    			}
			}
		}
		return cert;
	}

	/** @inheritDoc */
	public Serializable disassemble(Object value) throws HibernateException
	{
		String pem = null;
		if (value != null)
		{
			try 
			{
				// The text returned here is exactly what assemble decodes on read.
				pem = CertUtil.encodeCertificate((X509Certificate)value);
			} 
			catch (Exception exc) 
			{
				throw new HibernateException(exc);
			}
		}
		return pem;
	}

	/** @inheritDoc */
	public Object deepCopy(Object value) throws HibernateException
	{
		// As defined by UserType, this is ok
		return value;
	}

	/** @inheritDoc */
	public boolean isMutable()
	{
		// As defined by UserType, this is ok
		return false;
	}
}
