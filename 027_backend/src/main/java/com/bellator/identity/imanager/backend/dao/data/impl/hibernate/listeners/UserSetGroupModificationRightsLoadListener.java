/*
 * Keeps two group-permission flags in sync with a value in an external properties file and copies
 * them onto every User Hibernate loads. The setters must run before init. Init creates the logger,
 * joins the chained post-load listener and, when the executor, file and key are all set, reads the
 * file once. It then polls a directory watch service every ten seconds on the executor, rereading
 * the file when it changes. The flags are atomic because the scheduler thread writes them while
 * loading threads read them. destroy stops the polling job and closes the watch service.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.listeners;

import com.bellator.identity.common.data.User;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PostLoadEventListener;

public class UserSetGroupModificationRightsLoadListener implements
		PostLoadEventListener 
{
    private ChainedPostLoadListener chainedPostLoadListener;
    private String propertiesFile;
    private String propertiesKey;
    private ScheduledExecutorService scheduledExecutorService;
	private org.slf4j.Logger log;
	/**
	 * Both flags start false and stay false until the file has been read successfully.
	 */
	private AtomicBoolean allowGroupModify = new AtomicBoolean();
	private AtomicBoolean allowGroupDelete = new AtomicBoolean();
    private WatchService watchService;
    private Future<?> watchingJob;
	
    public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}
	public void setScheduledExecutorService(
			ScheduledExecutorService scheduledExecutorService) 
	{
		this.scheduledExecutorService = scheduledExecutorService;
	}
	public String getPropertiesFile() {
		return propertiesFile;
	}
	public void setPropertiesFile(String propertiesFile) 
	{
		// Once watching has started, the watch is bound to the original file's directory and name,
		// so a new path could not take effect.
		if(watchingJob != null)
		{
			throw new UnsupportedOperationException(
					"Cannot change properties file, watching has begun");
		}
		this.propertiesFile = propertiesFile;
	}
	public String getPropertiesKey()
	{
		return propertiesKey;
	}
	public void setPropertiesKey(String propertiesKey) 
	{
		this.propertiesKey = propertiesKey;
	}
	public ChainedPostLoadListener getChainedPostLoadListener() {
		return chainedPostLoadListener;
	}
	public void setChainedPostLoadListener(
			ChainedPostLoadListener chainedPostLoadListener) 
	{
		this.chainedPostLoadListener = chainedPostLoadListener;
	}
	
	private org.slf4j.Logger getLog()
	{
		return log;
	}
	
	public void init()
	{
		log = org.slf4j.LoggerFactory.getLogger(getClass());
		
		if(this.chainedPostLoadListener != null)
		{
			this.chainedPostLoadListener.addListener(this);
		}
		
		// If any of the three is missing, no file is read or watched and users always load with
		// both flags false.
		if(this.scheduledExecutorService == null || 
				this.propertiesFile == null || 
				this.propertiesKey == null)
		{
			getLog().warn("Required variables not defined, doing nothing");
		}
		else
		{
			initPropertyWatching();
		}
	}
	
	public void destroy()
	{
		// The job is cancelled before the watch service is closed, so no scheduled run keeps
		// polling a closed service.
		if(this.watchingJob != null)
			this.watchingJob.cancel(true);
		if(this.watchService != null)
		{
			try 
			{
				this.watchService.close();
			} 
			catch (IOException e) 
			{
				getLog().warn("ERror on destroy", e);
			}
		}
	}
	
	private void initProperties(Path file)
	{
		if(getLog().isTraceEnabled())
			getLog().trace("Initializing properties from file: {}", file);
		
		boolean groupModify = false;
		boolean groupDelete = false;
		try(FileReader reader = new FileReader(file.toFile()))
		{
			Properties props = new Properties();
			props.load(reader);
			
			// A missing key counts as "0". The value maps to flags as "2" → modify and delete, "1"
			// → modify only, and "0" or any other text → neither. For example, "1" gives modify
			// true and delete false.
			String propValue = props.getProperty(getPropertiesKey(), "0");
			if(getLog().isTraceEnabled())
				getLog().trace("Read property value: {}", propValue);
			switch(propValue)
			{
			case "2":
			{
				groupModify = true;
				groupDelete = true;
				break;
			}
			case "1":
			{
				groupModify = true;
				break;
			}
			case "0":
			default:
			{
				break;
			}
			}
		}
		catch(Exception e)
		{
			// Any failure, such as the file having vanished, resets both flags to false rather
			// than keeping the last good values.
			getLog().error("Failed to read properties, default all flags to off");
			groupModify = false;
			groupDelete = false;
		}
		finally
		{
			// The flags are written in finally, so every read attempt ends with a definite state.
			// Delete is set before modify, so a concurrent load can briefly see the new delete
			// flag with the old modify flag.
			if(log.isTraceEnabled())
				log.trace("Setting modify {}, delete {}", groupModify, groupDelete);
			
			this.allowGroupDelete.set(groupDelete);;
			this.allowGroupModify.set(groupModify);
		}
	}
	
	public void initPropertyWatching()
	{
    	try
    	{
			if(getLog().isTraceEnabled())
				getLog().trace("Initializing property watching");
	        
	        File propFile = new File(getPropertiesFile());
	    	// A file that is missing or unreadable at startup is never watched, so creating it
	    	// later has no effect until init runs again.
	    	if(propFile.exists() && propFile.canRead())
	    	{
	        	final Path propFilePath = propFile.toPath();
	        	
	    		initProperties(propFilePath);

    	        watchService = FileSystems.getDefault().newWatchService();
    	            
    	        // A WatchService can only register directories, so the parent directory is watched
    	        // and events are filtered by file name below. The absolute path is needed because
    	        // a bare relative name has no parent.
    	        propFile.getAbsoluteFile().getParentFile().toPath().register(
    	        		watchService, StandardWatchEventKinds.ENTRY_MODIFY);
    	        // The first run starts immediately and then repeats every ten seconds. poll does
    	        // not block, so each run handles at most one queued key, and users loaded after a
    	        // file change pick up the new values within roughly one interval.
    	        this.watchingJob = this.getScheduledExecutorService().scheduleAtFixedRate(
    	        		new Runnable()
    		{
    			@Override
    			public void run() 
    			{
    				if(log.isTraceEnabled())
    					log.trace("Checking for updates");
    				
    				try
    				{
	        	        WatchKey key = watchService.poll();
	        	        if(key != null)
	        	        {
		        	        for(WatchEvent<?> event : key.pollEvents())
		        	        {
		        	            if(log.isTraceEnabled())
		        	            	log.trace("Read event type {}, path {}",
		        	            			event.kind(), event.context());

		        	            if(event.kind() == StandardWatchEventKinds.ENTRY_MODIFY)
		        	            {
		        	                if(propFilePath.getFileName().equals(event.context()))
		        	                {
		        	                    // reload
		        	                	if(getLog().isTraceEnabled())
		        	                		getLog().trace("File {} modified, updating", propFile);
		        	                    
		        	        			initProperties(propFilePath);
		        	                }
		        	            }
		        	        }
		        	        
		        	        // The key must be reset to receive further events. A false result
		        	        // means the directory is no longer watchable, and the job is cancelled
		        	        // for good.
		        	        if(!key.reset()) 
		        	        {
		        	        	if(getLog().isTraceEnabled())
			        	        	getLog().trace("Watched file is no longer valid, bailing");
		        	            if(watchingJob != null)
		        	            	watchingJob.cancel(true);
		        	        }
	        	        }
    				}
    				catch(Exception e)
    				{
    					// catch all exceptions here (to avoid it bubbling up into the scheduler and it hits
    					//  the auto-cancel on error)
    					getLog().warn("Failed to monitor file, will try again", e);
    				}
    			}
    		}, 0, 10, TimeUnit.SECONDS);
	    	}
	    	else
	    	{
	    		getLog().error("File {} cannot be read, doing nothing", getPropertiesFile());
	    	}
    	}
    	catch(IOException e1)
    	{
    		getLog().error("Could not initialize file watching, "+
					"user-group-modification will default to off", e1);
    	}
	}

	/**
	 * The flags are read at load time only. Users loaded before a file change keep their old
	 * values until they are loaded again.
	 */
	@Override
	public void onPostLoad(PostLoadEvent postLoadEvent) 
	{
		Object entity = postLoadEvent.getEntity();
		if(entity instanceof User)
		{
			if(getLog().isTraceEnabled())
				getLog().trace("Setting group modification properties for user {}/{}, modify {}, delete {}", 
					((User)entity).getId(), ((User)entity).getName(),
					this.allowGroupModify.get(), this.allowGroupDelete.get());
			
			((User)entity).setModifyGroups(this.allowGroupModify.get());
			((User)entity).setDeleteGroups(this.allowGroupDelete.get());
		}
	}
}
