/*
 * Wraps an intercepted call and, when exporting is switched on, passes the call's result through a
 * DataObjectExporter before handing it back. When exporting is off, the result is returned
 * unchanged. The four fields are set through the setters and read on every call, so an exporter
 * must be set whenever exportObjects is true. At trace level it logs the result type and the
 * export settings, and times the export.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.DataObjectExporter;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * This is a configurable method interceptor that does object exporting.
 */
@SuppressWarnings({"CanBeFinal","Convert2Lambda"})
public class ObjectExportMethodInterceptor extends LoggingObject implements
		MethodInterceptor {

	private DataObjectExporter dataObjectExporter;
	private boolean exportObjects;
	private boolean realizeExportedObjects;
	private int exportedObjectRealizationDepth;

	public Object invoke(MethodInvocation invocation)
			throws Throwable {

		// The target method runs first, so an exception from it propagates with no export and no
		// trace output.
		Object result = invocation.proceed();

		long start = 0;
		if (isTraceEnabled()) {
			if (isExportObjects()) {
				// start stays 0 unless both trace and exporting are on, and that is the only case
				// in which the duration below is logged.
				start = System.currentTimeMillis();
			}
			trace("Result type: " + (result == null ? null : result.getClass())
					+ ", exporting: "
					+ (isExportObjects() ? "yes (via "
							+ getDataObjectExporter().getClass() +  "), realize: " + isRealizeExportedObjects() 
							+ ", realization depth: " + getExportedObjectRealizationDepth() : "no"));
		}

		// The realize flag and depth go to the exporter as they are, and the exporter decides what
		// they mean. With exporting off, the exporter is never touched and may be null.
		Object exportedObject = isExportObjects() ? getDataObjectExporter()
				.exportObject(result, isRealizeExportedObjects(),
						getExportedObjectRealizationDepth()) : result;

		if (isTraceEnabled() && isExportObjects()) {
			trace("Object exporting took "
					+ (System.currentTimeMillis() - start) + " ms");
		}
		return exportedObject;
	}

	public DataObjectExporter getDataObjectExporter() {
		return dataObjectExporter;
	}

	public void setDataObjectExporter(DataObjectExporter dataObjectExporter) {
		this.dataObjectExporter = dataObjectExporter;
	}

	public boolean isExportObjects() {
		return exportObjects;
	}

	public void setExportObjects(boolean exportObjects) {
		this.exportObjects = exportObjects;
	}

	public int getExportedObjectRealizationDepth() {
		return exportedObjectRealizationDepth;
	}

	public void setExportedObjectRealizationDepth(
			int exportedObjectRealizationDepth) {
		this.exportedObjectRealizationDepth = exportedObjectRealizationDepth;
	}

	public boolean isRealizeExportedObjects() {
		return realizeExportedObjects;
	}

	public void setRealizeExportedObjects(boolean realizeExportedObjects) {
		this.realizeExportedObjects = realizeExportedObjects;
	}

}
