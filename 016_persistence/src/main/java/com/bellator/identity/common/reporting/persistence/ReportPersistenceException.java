/*
 * Base for report persistence failures; each constructor passes a message key, and optionally
 * arguments and a cause, straight to ReportException.
 */
package com.bellator.identity.common.reporting.persistence;

import com.bellator.identity.common.reporting.ReportException;

public class ReportPersistenceException extends ReportException
{
  /**
   * Package-private keys that the read and write subclasses pass as the key argument.
   */
  static final String REPORT_READ_FAILED = "ReportReader.ReadFailed.Message";
  static final String REPORT_WRITE_FAILED = "ReportWriter.WriteFailed.Message";
  
  public ReportPersistenceException(String key, Object[] args, Throwable cause)
  {
    super(key, args, cause);
  }
  
  public ReportPersistenceException(String key, Object[] args)
  {
    super(key, args);
  }
  
  public ReportPersistenceException(String key, Throwable cause)
  {
    super(key, cause);
  }
  
  public ReportPersistenceException(String key)
  {
    super(key);
  }
}
