/*
 * Persists the common data KeyType enum; the qualified name keeps it apart from this package's
 * KeyType user type.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

public final class KeyTypeEnumIndexType extends AbstractAnnotatedEnumType {

    public KeyTypeEnumIndexType() {
        super(com.bellator.identity.common.data.KeyType.class);
    }

}
