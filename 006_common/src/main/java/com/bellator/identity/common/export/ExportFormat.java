/*
 * Lists the formats a report can be exported to, each tagged with a fixed integer id through
 * EnumIntegerId.
 */
package com.bellator.identity.common.export;

import com.bellator.identity.common.data.annotations.EnumIntegerId;

public enum ExportFormat {
    @EnumIntegerId(id = 0)
    CSV,

    @EnumIntegerId(id = 1)
    HTML,

    @EnumIntegerId(id = 2)
    XLS,

    @EnumIntegerId(id = 3)
    PDF,

    @EnumIntegerId(id = 4)
    DOC,

    @EnumIntegerId(id = 5)
    PPT,

    @EnumIntegerId(id = 6)
    ODS
}
