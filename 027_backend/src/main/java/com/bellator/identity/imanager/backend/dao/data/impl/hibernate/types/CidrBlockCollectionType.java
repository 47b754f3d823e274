/*
 * Collection type for CidrBlock elements; each non-empty string is parsed into a CidrBlock, while
 * empty or null text yields a null element.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.common.net.CidrBlock;

import org.apache.commons.lang3.StringUtils;

public class CidrBlockCollectionType extends AbstractCollectionType<CidrBlock> {

    @Override
    protected CidrBlock toBaseObject(String strValue) {
        return StringUtils.isNotEmpty(strValue) ? new CidrBlock(strValue) : null;
    }

}
