/*
 * Names three key kinds, tagging each with integer id 0, 1 or 2 through EnumIntegerId.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.annotations.EnumIntegerId;

public enum KeyType {

    @EnumIntegerId(id = 0)
    VERSION1,

    @EnumIntegerId(id = 1)
    MASTER,

    @EnumIntegerId(id = 2)
    GLOBAL;
}
