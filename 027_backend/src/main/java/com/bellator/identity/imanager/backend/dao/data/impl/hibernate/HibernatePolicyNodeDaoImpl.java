package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.PolicyNode;

/**
 * Hibernate-specific DAO for {@code PolicyNode} objects.
 */
public class HibernatePolicyNodeDaoImpl extends AbstractHibernatePolicyNodeDaoImpl<PolicyNode> {
}
