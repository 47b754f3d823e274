/*
 * Contract for JPA entities that can return a detached plain copy of type T.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects;

import java.io.Serializable;

public interface JpaObject<T> extends Serializable
{
    T detach();
}
