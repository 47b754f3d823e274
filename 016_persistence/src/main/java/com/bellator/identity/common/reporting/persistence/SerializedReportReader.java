/*
 * Deserializes one Report from the stream, wrapping I/O and missing-class failures in
 * ReportReadException.
 */
package com.bellator.identity.common.reporting.persistence;

import com.bellator.identity.common.reporting.Report;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class SerializedReportReader extends AbstractReportReader
{

  protected Report readReportImpl(InputStream is)
    throws ReportReadException
  {
    Report report = null;
    ObjectInputStream ois = null;
    
    try
    {
      // Wraps the stream in a buffer only when it is not already a BufferedInputStream.
      ois = new ObjectInputStream(is instanceof BufferedInputStream ? is :
        new BufferedInputStream(is));
      report = (Report) ois.readObject();
    }
    catch (IOException e)
    {
      throw new ReportReadException(e);
    }
    catch (ClassNotFoundException e)
    {
      throw new ReportReadException(e);
    }
    finally
    {
      // Closing also closes the caller's stream; a close failure is only logged, so a report
      // already read is still returned.
      if (ois != null)
      {
	try
	{
	  ois.close();
	}
	catch (IOException e)
	{
	  warn("Error", e);
	}
      }
    }
    
    return report;
  }

}
