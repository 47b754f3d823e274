/*
 * Builds a hex-string id for an audit record by hashing its time, gateway id, source and
 * destination addresses and ports, its realm when the connection is enabled, and its result, using
 * a configurable digest algorithm. Setters supply the algorithm and pool size. init checks the
 * algorithm and builds a pool of digests. generateUniqueId then borrows one digest per call and
 * returns it afterwards. init must run before generateUniqueId, since digestPool is only assigned
 * there.
 */
package com.bellator.identity.imanager.backend.dao.netaudit;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.IdentityUtil;
import com.bellator.identity.common.data.AuditRecord;
import com.bellator.identity.common.data.Gateway;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;
import org.bouncycastle.util.encoders.Hex;

public class MessageDigestAuditRecordUniqueIdGenerationStrategy extends LoggingObject
        implements AuditRecordUniqueIdGenerationStrategy<String> {

    private String messageDigestAlgorithm;
    private int messageDigestPoolSize;
    private ObjectPool digestPool;

    public int getMessageDigestPoolSize() {
        return messageDigestPoolSize;
    }

    public void setMessageDigestPoolSize(int messageDigestPoolSize) {
        this.messageDigestPoolSize = messageDigestPoolSize;
    }

    public String getMessageDigestAlgorithm() {
        return messageDigestAlgorithm;
    }

    public void setMessageDigestAlgorithm(String messageDigestAlgorithm) {
        this.messageDigestAlgorithm = messageDigestAlgorithm;
    }

    public void init() throws NoSuchAlgorithmException {
        // Fails fast with NoSuchAlgorithmException if the configured algorithm is unknown, rather
        // than on the first borrow.
        MessageDigest.getInstance(getMessageDigestAlgorithm());
        // The argument caps how many idle digests the stack keeps; borrowing from an empty stack
        // makes a new digest, so it does not limit concurrent callers.
        digestPool = new StackObjectPool(getMessageDigestPoolSize());
        digestPool.setFactory(
            new PoolableObjectFactory() {

                // Resets each digest as it is borrowed, so bytes left by a call that failed midway
                // never leak into the next hash.
                public void activateObject(Object obj) throws Exception {
                    ((MessageDigest) obj).reset();
                }

                public void destroyObject(Object obj) throws Exception { }

                public Object makeObject() throws Exception {
                    return MessageDigest.getInstance(getMessageDigestAlgorithm());
                }

                public void passivateObject(Object obj) throws Exception { }

                public boolean validateObject(Object obj) {
                    return true;
                }
            }
        );
    }

    /**
     * Big-endian: the lowest byte goes last, e.g. 0x0102030405060708L gives bytes 01 02 03 04 05
     * 06 07 08.
     */
    private byte[] toBytes(long n) {
        byte[] b = new byte[8];

        b[7] = (byte) n;
        n >>>= 8;
        b[6] = (byte) n;
        n >>>= 8;
        b[5] = (byte) n;
        n >>>= 8;
        b[4] = (byte) n;
        n >>>= 8;
        b[3] = (byte) n;
        n >>>= 8;
        b[2] = (byte) n;
        n >>>= 8;
        b[1] = (byte) n;
        n >>>= 8;
        b[0] = (byte) n;

        return b;
    }

    /**
     * Four-byte big-endian form, e.g. 258 gives 00 00 01 02.
     */
    private byte[] toBytes(int n) {
        byte[] b = new byte[4];

        b[3] = (byte) n;
        n >>>= 8;
        b[2] = (byte) n;
        n >>>= 8;
        b[1] = (byte) n;
        n >>>= 8;
        b[0] = (byte) n;

        return b;
    }

    @Override
    public String generateUniqueId(Gateway gateway, AuditRecord record) {
        MessageDigest digest = null;
        String digestString = null;

        try {
            long start = isTraceEnabled() ? System.currentTimeMillis() : 0;

            digest = (MessageDigest) digestPool.borrowObject();

            // Fields are hashed in a fixed order and width; changing either changes every id, so
            // new records would no longer match the ones already stored.
            digest.update(toBytes(record.getTime().getTime()));
            digest.update(toBytes(gateway.getId()));
            digest.update(record.getSourceAddress().getAddress());
            digest.update(toBytes(record.getSourcePort()));
            digest.update(record.getDestinationAddress().getAddress());
            digest.update(toBytes(record.getDestinationPort()));

            // The realm is hashed only when the result counts as an enabled connection, so other
            // records ignore it.
            if (IdentityUtil.isConnectionEnabled(record.getResult())) {
                digest.update(toBytes(record.getRealm()));
            }

            digest.update(toBytes(record.getResult()));

            digestString = new String(Hex.encode(digest.digest()));

            if (isTraceEnabled()) {
                trace("Took " + (System.currentTimeMillis() - start)
                    + " ms to generate id for audit record");
            }
        }
        catch (Exception e) {
            error("Error generating id for audit record: " + record, e);

            // Checked exceptions are wrapped and unchecked ones rethrown as they are, after
            // logging the record.
            throw (e instanceof RuntimeException) ? (RuntimeException) e
                : new RuntimeException(e);
        }
        finally {
            // Returns the digest even when hashing failed; a failed return is only logged, so it
            // cannot hide the id or the original exception.
            if (digest != null) {
                try {
                    digestPool.returnObject(digest);
                }
                catch (Exception e) {
                    warn("Error returning digest to pool", e);
                }
            }
        }

        return digestString;
    }
}
