/*
 * Persists a PKCS#10 certificate request in a VARCHAR column, built on the legacy encrypted user
 * type base. The cached and column form is the text produced by CertUtil, so disassemble and
 * assembleImpl undo each other. Decrypted legacy bytes are parsed as a request and re-encoded into
 * that same text form.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.common.security.CertUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.hibernate.HibernateException;

public class PKCS10CertificationRequestType extends AbstractLegacyEncryptedUserType
{

	@Override
	protected String encodeDecryptedValue(byte[] decryptedValue)
			throws HibernateException
	{
		try {
			// Parses the decrypted bytes as a DER-encoded request and re-encodes it as text; an
			// IOException from encoding reaches callers as a HibernateException.
			return CertUtil.encodeCertificateRequest(new PKCS10CertificationRequest(decryptedValue));
		}  catch (IOException exc) {
			throw new HibernateException("Failed to encode cert request", exc);
		}
	}

	public PKCS10CertificationRequestType()
	{
		super(PKCS10CertificationRequest.class, java.sql.Types.VARCHAR);
	}
	
	/** @inheritDoc */
	protected Object assembleImpl(Serializable arg0, Object arg1) throws HibernateException
	{	
		PKCS10CertificationRequest certRequest = null;
		// A null cached value yields null; any decoding failure is wrapped in a
		// HibernateException.
		if (arg0 != null)
		{
			try 
			{
				String xml = arg0.toString();
				certRequest = CertUtil.decodeCertificateRequest(xml);
			} 
			catch (Exception exc) 
			{
				throw new HibernateException(exc);
			}
		}
		return certRequest;
	}

	/** @inheritDoc */
	public boolean equals(Object arg0, Object arg1)
	{
		if(arg0 == null && arg1 == null)
		    return true;
		else if((arg0 == null && arg1 != null) || (arg0 != null && arg1 == null))
		    return false;
		
		// Two requests are equal when their DER encodings match byte for byte, so separate objects
		// with the same content compare equal.
		return Arrays.equals(
		        ((PKCS10CertificationRequest)arg0).getEncoded(),
		        ((PKCS10CertificationRequest)arg1).getEncoded());
	}

	/** @inheritDoc */
	public Serializable disassemble(Object value) throws HibernateException
	{
		String xml = null;
		if (value != null)
		{
			try 
			{
				xml = CertUtil.encodeCertificateRequest((PKCS10CertificationRequest)value);
			} 
			catch (Exception exc) 
			{
				throw new HibernateException(exc);
			}
		}
		return xml;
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
