/*
 * Lets an object carry the format it should be exported in.
 */
package com.bellator.identity.common.export;

public interface Exportable {
    public ExportFormat getExportFormat();

    public void setExportFormat(ExportFormat exportFormat);
}
