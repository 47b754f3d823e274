package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.common.security.SecurityUtil;
import com.bellator.identity.common.backend.util.BeanFactoryHolder;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;

import java.io.Serializable;
import java.security.PrivateKey;

import org.hibernate.HibernateException;

/**
 * Base of text-column types whose legacy rows hold the value encrypted for the portal key (a
 * PEM-wrapped, Base64 cipher text, as clients send it). A stored value that the subclass cannot
 * read in the current form is decrypted with the portal's activation key, re-encoded by the
 * subclass into the current form and read from that. New values are always written in the
 * current form.
 */
public abstract class AbstractLegacyEncryptedUserType extends AbstractUserType {

	protected AbstractLegacyEncryptedUserType(Class returnedClass, int sqlType) {
		super(returnedClass, sqlType);
	}

	/**
	 * Encodes the decrypted bytes of a legacy value in the current text form.
	 */
	protected abstract String encodeDecryptedValue(byte[] decryptedValue) throws HibernateException;

	/**
	 * Reads a value stored in the current form.
	 */
	protected abstract Object assembleImpl(Serializable cached, Object owner) throws HibernateException;

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		try {
			return assembleImpl(cached, owner);
		} catch (HibernateException e) {
			if (cached == null) {
				throw e;
			}
			if (getLog().isDebugEnabled()) {
				getLog().debug("Value is not in the current form, trying legacy decryption", e);
			}
			byte[] decrypted = decryptLegacyValue(cached.toString(), owner);
			if (decrypted == null) {
				throw e;
			}
			return assembleImpl(encodeDecryptedValue(decrypted), owner);
		}
	}

	/**
	 * Decrypts a legacy value with the portal key; returns null when it cannot be decrypted.
	 */
	private byte[] decryptLegacyValue(String value, Object owner) {
		// the portal's own key is not loaded while the portal itself is being read
		if (owner instanceof Portal || BeanFactoryHolder.getBeanFactory() == null) {
			getLog().warn("Found legacy encrypted value, no portal key available to decrypt it");
			return null;
		}
		try {
			PrivateKey key = ((PortalDao) BeanFactoryHolder.getBeanFactory().getBean("portalDao")).getPortal().getActivationKey();
			return key != null ? SecurityUtil.decrypt(SecurityUtil.pemUnformat(value).getBytes(), key, true).getData() : null;
		} catch (Exception e) {
			getLog().warn("Failed to decrypt legacy value", e);
			return null;
		}
	}
}
