/*
 * Read-failure exception whose every constructor fixes the key to REPORT_READ_FAILED, so callers
 * supply only arguments and/or a cause; SerializedReportReader and XmlReportReader wrap their
 * parse errors in it.
 */
package com.bellator.identity.common.reporting.persistence;

public class ReportReadException extends ReportPersistenceException
{
  public ReportReadException(Object[] args, Throwable cause)
  {
    super(ReportPersistenceException.REPORT_READ_FAILED, args, cause);
  }
  
  public ReportReadException(Object[] args)
  {
    super(ReportPersistenceException.REPORT_READ_FAILED, args);
  }
  
  public ReportReadException(Throwable cause)
  {
    super(ReportPersistenceException.REPORT_READ_FAILED, cause);
  }
  
  public ReportReadException()
  {
    super(ReportPersistenceException.REPORT_READ_FAILED);
  }

}
