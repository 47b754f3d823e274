/*
 * Alert kinds with integer ids 0 to 8, each bound at construction to one AlertCategory that
 * getCategory returns. AUTHORIZATION_FAILURES, SERVICE_LEVEL_FAILURES and INCOMPLETE_CONNECTIONS
 * share NETWORK, and every other constant maps to the category of the same name.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.annotations.EnumIntegerId;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AlertTypeType")
public enum AlertType {

    @EnumIntegerId(id = 0)
    LEGACY(AlertCategory.LEGACY),

    @EnumIntegerId(id = 1)
    AUTHORIZATION_FAILURES(AlertCategory.NETWORK),

    @EnumIntegerId(id = 2)
    SERVICE_LEVEL_FAILURES(AlertCategory.NETWORK),

    @EnumIntegerId(id = 3)
    INCOMPLETE_CONNECTIONS(AlertCategory.NETWORK),

    @EnumIntegerId(id = 4)
    MACHINE(AlertCategory.MACHINE),

    @EnumIntegerId(id = 5)
    CUSTOM_REPORT(AlertCategory.CUSTOM_REPORT),

    @EnumIntegerId(id = 6)
    STORAGE(AlertCategory.STORAGE),

    @EnumIntegerId(id = 7)
    STATUS(AlertCategory.STATUS),

    @EnumIntegerId(id = 8)
    HOST(AlertCategory.HOST);

    /**
     * Final, and set once for each constant by the constructor.
     */
    final AlertCategory category;

    AlertType(AlertCategory category) {
        this.category = category;
    }

    public AlertCategory getCategory() {
        return category;
    }
}
