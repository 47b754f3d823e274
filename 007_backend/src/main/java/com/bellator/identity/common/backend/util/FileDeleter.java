package com.bellator.identity.common.backend.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.DeleteOnExitHookCleaner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A threaded facility for deleting old files.
 * 
 */
public class FileDeleter extends LoggingObject
{
	private OldFileDeleteRepeatingThreadRunnable	deleteRunnable;
	private long									checkPeriodMs;
	private long									ageThresholdMs;
	private Collection<File>						fileList					= new ArrayList<File>();
	private ScheduledExecutorService				scheduledExecutorService;

	private static boolean							exitScheduled				= false;

	public FileDeleter()
	{
		super();

		deleteRunnable = new OldFileDeleteRepeatingThreadRunnable();
	}

	/**
	 * Schedule a callback to delete older files.
	 */
	private void scheduleFileDeleteCheck()
	{
		getScheduledExecutorService()
				.schedule(deleteRunnable, getCheckPeriodMs(),
						TimeUnit.MILLISECONDS);

		//
		// If we're running under a 1.6 or later runtime, then add a cleaner
		// thread (once).
		//
		synchronized (FileDeleter.class)
		{
			if (!exitScheduled)
			{
				if (Float.parseFloat(System.getProperty("java.specification.version")) >= 1.6)
				{
					getScheduledExecutorService().scheduleWithFixedDelay(
							new DeleteOnExitHookCleaner(), getCheckPeriodMs(),
							getCheckPeriodMs(), TimeUnit.MILLISECONDS);
					exitScheduled = true;
				}
			}
		}
	}

	/**
	 * Add a file to list of those to check in the future.
	 * 
	 * @param file
	 *            File to add.
	 */
	public void addFile(File file)
	{
		synchronized (fileList)
		{
			int curNumFiles = fileList.size();
			fileList.add(file);
			if (curNumFiles == 0)
			{
				scheduleFileDeleteCheck();
			}
		}
	}

	/**
	 * Add a file to list of those to check in the future.
	 * 
	 * @param fileName
	 *            The name of the file to add.
	 */
	public void addFile(String fileName)
	{
		addFile(new File(fileName));
	}

	/**
	 * Get the age of files to consider for deletion.
	 * 
	 * @return the ageThresholdMs
	 */
	public long getAgeThresholdMs()
	{
		return ageThresholdMs;
	}

	/**
	 * Set the age of files to consider for deletion.
	 * 
	 * @param ageThresholdMs
	 *            the ageThresholdMs to set
	 */
	public void setAgeThresholdMs(long ageThresholdMs)
	{
		this.ageThresholdMs = ageThresholdMs;
		deleteRunnable.setAgeThreshold(getAgeThresholdMs());
	}

	/**
	 * Get the frequency at which to check for files to delete.
	 * 
	 * @return Frequency in ms.
	 */
	public long getCheckPeriodMs()
	{
		return checkPeriodMs;
	}

	/**
	 * Set the frequency at which to check for files to delete.
	 */
	public void setCheckPeriodMs(long checkPeriodMs)
	{
		this.checkPeriodMs = checkPeriodMs;
	}

	/**
	 * Returns the scheduledExecutorService.
	 * 
	 * @see #scheduledExecutorService
	 */
	public ScheduledExecutorService getScheduledExecutorService()
	{
		return scheduledExecutorService;
	}

	/**
	 * Set the scheduledExecutorService.
	 * 
	 * @see #scheduledExecutorService
	 */
	public void setScheduledExecutorService(
			ScheduledExecutorService scheduledExecutorService)
	{
		this.scheduledExecutorService = scheduledExecutorService;
	}

	/**
	 * A thread to handle deletion of old files.
	 */
	private class OldFileDeleteRepeatingThreadRunnable extends LoggingObject
			implements Runnable
	{
		private long	ageThreshold;

		@Override
		public void run()
		{
			if (isDebugEnabled())
				debug("Beginning delete check");

			Collection<File> toDelete = new ArrayList<File>();
			long thresholdTime = System.currentTimeMillis() - getAgeThreshold();

			if (isDebugEnabled())
			{
				debug("Deleting all files older than: "
						+ new Date(thresholdTime));
			}

			synchronized (fileList)
			{
				// Scan the list of files for evictables.
				for (File file : fileList)
				{
					if (isDebugEnabled())
						debug("Checking file: " + file);

					// Put expired files into a list.
					if (file.lastModified() <= thresholdTime)
					{
						if (isDebugEnabled())
						{
							debug("File " + file + " last modified at "
									+ new Date(file.lastModified())
									+ ", marking for deletion");
						}

						toDelete.add(file);
					}
				}

				// Now do the deletions.
				if (toDelete.size() > 0)
				{
					for (File file : toDelete)
					{
						if (isDebugEnabled())
							debug("Deleting: " + file);

						if (file.exists())
						{
							if (!file.delete())
							{
								warn("Failed to delete file: " + file);
							}
						}
					}

					// Remove the processed files from the list.
					fileList.removeAll(toDelete);
				}

				// Arrange another check in the future while there are files to
				// consider
				if (fileList.size() > 0)
					scheduleFileDeleteCheck();
			}
		}

		/**
		 * Returns the ageThreshold.
		 * 
		 * @see #ageThreshold
		 */
		public long getAgeThreshold()
		{
			return ageThreshold;
		}

		/**
		 * Set the ageThreshold.
		 * 
		 * @see #ageThreshold
		 */
		public void setAgeThreshold(long ageThreshold)
		{
			this.ageThreshold = ageThreshold;
		}
	}
}
