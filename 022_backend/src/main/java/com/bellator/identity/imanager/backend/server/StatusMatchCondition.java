/*
 * Predicate that findMatchingStatus applies to each cached status to find a match.
 */
package com.bellator.identity.imanager.backend.server;

public interface StatusMatchCondition<T> {
    boolean matches(T status);
}
