/*
 * Maps PolicyNodeType values through AbstractAnnotatedEnumType; only the enum class is supplied
 * here.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.PolicyNodeType;

public class PolicyNodeTypeType extends AbstractAnnotatedEnumType 
{
    public PolicyNodeTypeType()
    {
        super(PolicyNodeType.class);
    }
}
