package com.bellator.identity.imanager.backend.dao.reporting.export.impl.birt;

import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

/**
 * Renders a stored report document. It is both an IRenderTask and an IEngineTask, so the export
 * can register it as the running task of a report and cancel it like the run and extraction tasks.
 */
public class RenderTask extends org.eclipse.birt.report.engine.api.impl.RenderTask
{
    /**
     * @param engine The engine that opened the document.
     * @param runnable The design to render with, or null to use the design stored in the document.
     * @param reportDoc The report document to render.
     */
    public RenderTask( ReportEngine engine, IReportRunnable runnable, IReportDocument reportDoc )
    {
        super( engine, runnable, reportDoc );
    }
}
