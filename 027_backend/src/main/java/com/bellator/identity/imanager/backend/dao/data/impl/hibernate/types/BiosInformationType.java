/*
 * Binds BiosInformation to AbstractMappableUserType, supplying a new BiosInformation whenever the
 * base type needs one.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.BiosInformation;

public class BiosInformationType extends AbstractMappableUserType<BiosInformation> {
    @Override
    protected BiosInformation createMappable() {
        return new BiosInformation();
    }

}
