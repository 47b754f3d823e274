package com.bellator.identity.common.reporting.persistence;

import com.bellator.identity.common.reporting.Report;

import java.io.OutputStream;

/**
 * Defines methods for writing {@link com.bellator.identity.common.reporting.Report}
 * objects to a destination. The report writer implementation inteface places no restriction on
 * the processes used in or the format of the data writen by implementations.
 * 
 */
public interface ReportWriter 
{
  /**
   * Write the specified report to the specified output stream. 
   */
  public void writeReport(Report report, OutputStream os) throws ReportWriteException;

}
