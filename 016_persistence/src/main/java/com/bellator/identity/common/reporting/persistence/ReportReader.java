package com.bellator.identity.common.reporting.persistence;

import com.bellator.identity.common.reporting.Report;

import java.io.InputStream;

/**
 * Defines methods for reading {@link com.bellator.identity.common.reporting.Report}s
 * from a source. The report reader implementation inteface places no restriction on
 * the processes used in or the format of the data read by implementations.
 * 
 */
public interface ReportReader 
{
  /**
   * Read a report from the specified input stream and return
   * it.
   */
  public Report readReport(InputStream is) throws ReportReadException;
}
