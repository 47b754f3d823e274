/*
 * Gives report readers a shared base: the public readReport hands the stream to the subclass hook
 * readReportImpl and returns its Report unchanged.
 */
package com.bellator.identity.common.reporting.persistence;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.reporting.Report;

import java.io.InputStream;

public abstract class AbstractReportReader extends LoggingObject implements ReportReader
{
  protected abstract Report readReportImpl(InputStream is)
    throws ReportReadException;
    
  public Report readReport(InputStream is)
    throws ReportReadException
  {
    Report report = readReportImpl(is);
    
    return report;
  }
}
