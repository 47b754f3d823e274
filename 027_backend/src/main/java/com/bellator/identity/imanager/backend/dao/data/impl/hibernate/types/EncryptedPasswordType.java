/*
 * Maps a password string to one VARCHAR column, encrypted in the database and decrypted in memory.
 * Encryption and decryption go through a shared bean fetched lazily from the bean factory. Reads
 * check a cache of decrypted values keyed by the owner's class name and id before decrypting.
 * Every non-null write clears that whole cache, then stores the newly encrypted text. The
 * disassembled form is encrypted as well.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.backend.util.BeanFactoryHolder;
import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.imanager.backend.dao.data.impl.AbstractPasswordEncryptionUtil;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

public class EncryptedPasswordType implements UserType {
    
    /**
     * Lock guarding the one-time lookup of the shared encryption bean across all instances.
     */
    private static final byte[] encryptedPasswordUtilLock = new byte[0];
    /**
     * Shared by all instances and filled on the first call to getEncryptedPasswordUtil.
     */
    private static AbstractPasswordEncryptionUtil encryptedPasswordUtil = null;
    private static final int[] SQL_TYPES = {Types.VARCHAR};

	public EncryptedPasswordType() {
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
        try {
            // decryptPassword can raise SQLException, which is wrapped as a HibernateException.
            Object result = cached != null ? getEncryptedPasswordUtil().decryptPassword(cached.toString()) : null;
            return result;
        } catch (SQLException e) {
            throw new HibernateException("Error decrypting admin password", e);
        }
	}

    public Serializable disassemble(Object value) throws HibernateException {
        Serializable result = value != null ? getEncryptedPasswordUtil().encryptPassword(value.toString()) : null;
        return result;
	}

    public boolean equals(Object x, Object y) {
        return ObjectUtil.equals(x, y);
    }

    public int hashCode(Object obj) {
        return (obj != null ? obj.hashCode() : 0);
    }

    public Object deepCopy(Object value) {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    /**
     * The lookup runs inside the lock, so concurrent first calls fetch the bean once; the field is
     * returned after the lock is released.
     */
    private AbstractPasswordEncryptionUtil getEncryptedPasswordUtil() {
        synchronized (encryptedPasswordUtilLock) {
            if (encryptedPasswordUtil == null) {
                encryptedPasswordUtil = (AbstractPasswordEncryptionUtil) BeanFactoryHolder.getBeanFactory().getBean("passwordEncryptionUtil");
            }
        }
        return encryptedPasswordUtil;
    }

    private String getCacheKey(Object obj) {
        // Casts the owner to DataObject; an owner class named Server with id 5 gives the key
        // "Server_5".
        return obj.getClass().getSimpleName() + "_" + ((DataObject) obj).getId();
    }

    public Object nullSafeGet(ResultSet resultSet, String[] names, Object owner) throws HibernateException, SQLException {
        String pass = resultSet.getString(names[0]);
        String decryptPass = null;
        if (pass != null) {
            if (getEncryptedPasswordUtil() == null) {
                throw new HibernateException("Instance of DomainControllerPasswordUtil not available.  Cannot decrypt password");
            }
            // lookup cached decrypted password
            decryptPass = getEncryptedPasswordUtil().getCachedDecryptedPassword(getCacheKey(owner));
            // On a cache miss, decrypt the stored text and remember the result under the same key.
            if (decryptPass == null) {
                decryptPass = getEncryptedPasswordUtil().decryptPassword(pass);
                // cache decryption so subsequent accesses do not require re-decryption
                getEncryptedPasswordUtil().setCachedDecryptedPassword(getCacheKey(owner), decryptPass);
            }
        }
        return decryptPass;
    }

    public void nullSafeSet(PreparedStatement statement, Object value, int index) throws HibernateException, SQLException {
        if (value != null) {
            if (getEncryptedPasswordUtil() == null) {
                throw new HibernateException("Instance of passwordEncryptionUtil not available.  Cannot encrypt password");
            }
            // clear cached decrypted passwords
            getEncryptedPasswordUtil().clearCachedDecryptedPasswords();
            statement.setString(index, getEncryptedPasswordUtil().encryptPassword(value.toString()));
        } else {
            statement.setNull(index, Types.VARCHAR);
        }
    }

    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }

    public Class returnedClass() {
        return String.class;
    }

    public int[] sqlTypes() {
        return SQL_TYPES;
    }

}
