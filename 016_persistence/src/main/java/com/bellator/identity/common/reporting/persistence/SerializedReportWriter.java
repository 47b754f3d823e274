/*
 * Writes a Report with Java object serialization, wrapping I/O failures in ReportWriteException.
 */
package com.bellator.identity.common.reporting.persistence;

import com.bellator.identity.common.reporting.Report;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializedReportWriter extends AbstractReportWriter
{

  protected void writeReportImpl(Report report, OutputStream os)
    throws ReportWriteException
  {
    ObjectOutputStream oos = null;
    
    try
    {
      oos = new ObjectOutputStream(os instanceof BufferedOutputStream ? os :
        new BufferedOutputStream(os));
      oos.writeObject(report);
      // Flushing before close pushes the buffered bytes through, so a write error surfaces here
      // inside the try as ReportWriteException rather than only at close, where it would just be
      // logged.
      oos.flush();
    }
    catch (IOException e)
    {
      throw new ReportWriteException(e);
    }
    finally
    {
      if (oos != null)
      {
	try
	{
	  oos.close();
	}
	catch (IOException e)
	{
	  warn("Error", e);
	}
      }
    }
  }

}
