/*
 * Write-failure exception whose every constructor fixes the key to REPORT_WRITE_FAILED; callers
 * supply only arguments and/or a cause, as SerializedReportWriter does when wrapping an
 * IOException.
 */
package com.bellator.identity.common.reporting.persistence;

public class ReportWriteException extends ReportPersistenceException
{
  public ReportWriteException(Object[] args, Throwable cause)
  {
    super(ReportPersistenceException.REPORT_WRITE_FAILED, args, cause);
  }
  
  public ReportWriteException(Object[] args)
  {
    super(ReportPersistenceException.REPORT_WRITE_FAILED, args);
  }
  
  public ReportWriteException(Throwable cause)
  {
    super(ReportPersistenceException.REPORT_WRITE_FAILED, cause);
  }
  
  public ReportWriteException()
  {
    super(ReportPersistenceException.REPORT_WRITE_FAILED);
  }

}
