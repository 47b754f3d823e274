package com.bellator.identity.common.backend.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The LockManager class provides a named locking mechanism.  Locks can be acquired and released by the same owner.  In order to release a lock, the object
 * passed in must be the same object that acquired the lock.
 */
public class LockManager {

    /**
     * A plain HashMap, so every access must stay inside the synchronized blocks below.
     */
    private Map<String, Object> lockOwnerMap = new HashMap<> ();

    /**
     * Acquire a lock for the specified owner.
     * @param lockName The name of the lock.
     * @param lockOwner The owner associated with the lock.
     * @return True if the lock was acquired, false otherwise (i.e. lock is already held by another).
     */
    public boolean acquireLock (String lockName, Object lockOwner) {
        boolean owned = false;

        synchronized (lockOwnerMap) {
            Object curLockOwner = lockOwnerMap.get (lockName);
            // Acquisition is not counted: however many times an owner acquires a lock, a single
            // release frees it.
            if (curLockOwner == null) {
                lockOwnerMap.put (lockName, lockOwner);
                owned = true;
            } else if (curLockOwner == lockOwner) {
                // Owner already possesses the lock.
                owned = true;
            }
        }

        return owned;
    }

    /**
     * Releases a lock held for the given owner.
     * @param lockName The name of the lock to release.
     * @param lockOwner The lock owner.
     * @return True if the lock was released, false otherwise.
     */
    public boolean releaseLock (String lockName, Object lockOwner) {
        boolean released = false;

        synchronized (lockOwnerMap) {
            Object curLockOwner = lockOwnerMap.get (lockName);
            // Owners are compared by identity, not equals(), so an equal but distinct object
            // cannot release the lock.
            if (curLockOwner != null && curLockOwner == lockOwner) {
                // Removing the entry frees the name for any owner.
                lockOwnerMap.remove (lockName);
                released = true;
            }
        }

        return released;
    }
}
