/*
 * Gives report writers a shared base: the public writeReport passes the report and stream to the
 * subclass hook writeReportImpl, which does all the encoding.
 */
package com.bellator.identity.common.reporting.persistence;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.reporting.Report;

import java.io.OutputStream;

public abstract class AbstractReportWriter extends LoggingObject implements ReportWriter
{
  protected abstract void writeReportImpl(Report report, OutputStream os)
    throws ReportWriteException;
  
  public void writeReport(Report report, OutputStream os)
    throws ReportWriteException
  {
    writeReportImpl(report, os);
  }
}
