/*
 * Alert groupings, each tagged with an integer id from 0 to 6 that matches its declaration
 * position, bound to the XML type AlertCategoryType.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.annotations.EnumIntegerId;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AlertCategoryType")
public enum AlertCategory {

    @EnumIntegerId(id = 0)
    LEGACY,

    @EnumIntegerId(id = 1)
    NETWORK,

    @EnumIntegerId(id = 2)
    MACHINE,

    @EnumIntegerId(id = 3)
    STORAGE,

    @EnumIntegerId(id = 4)
    CUSTOM_REPORT,

    @EnumIntegerId(id = 5)
    STATUS,

    @EnumIntegerId(id = 6)
    HOST
}
