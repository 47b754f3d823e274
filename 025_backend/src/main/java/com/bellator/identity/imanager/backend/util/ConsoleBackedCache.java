package com.bellator.identity.imanager.backend.util;

import com.bellator.common.logging.LoggingObject;

import java.io.File;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

/**
 * <p>
 * Class concerned with ensuring in memory cache is invalidated if the console state file is modified. Clients must
 * invoke init() to enable caching.
 * </p>
 */
public class ConsoleBackedCache extends LoggingObject {
    private String consoleStatFilename;
    private File consoleStatFile;
    private int maxCacheSize = 20;
    private Map objCache = null;
    private long consoleStatFileTime;

    public ConsoleBackedCache() {
        super();
    }

    /**
     * Must run after setConsoleStatFilename. The cache exists only if the file exists at this
     * moment. Otherwise put, get and remove do nothing for this instance's lifetime, even if the
     * file appears later.
     */
    public void init() {
        consoleStatFile = new File(getConsoleStatFilename());
        if ( consoleStatFile.exists() ) {
            consoleStatFileTime = consoleStatFile.lastModified();
            // LRUMap drops the least recently used entry once maxCacheSize entries are held. It is
            // shared without its own locking, so every access synchronizes on it.
            objCache = new LRUMap(getMaxCacheSize());
        }
        else {
            warn("Console state file " + getConsoleStatFilename() + " does not exist.  Caching disabled");
        }
        if ( isTraceEnabled() ) trace("Stat time is " + consoleStatFileTime);
    }

    public String getConsoleStatFilename() {
        return consoleStatFilename;
    }

    public void setConsoleStatFilename(String consoleStatFilename) {
        this.consoleStatFilename = consoleStatFilename;
    }

    /**
     * How many entries the object cache holds before least recently used entries are evicted.
     *
     * @return the maximum cache size
     */
    public int getMaxCacheSize() {
        return maxCacheSize;
    }

    public void setMaxCacheSize(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    public void put(final String key, final Object obj) {

        if ( objCache != null ) {
            synchronized(objCache) {
                objCache.put(key, obj);
                if ( isTraceEnabled() ) {
                    trace("Cached " + obj + " with key " + key);
                }
            }
        }
    }

    public void remove(final String key) {
        if ( objCache != null ) {
            synchronized (objCache) {
                objCache.remove(key);
            }
        }
    }

    /**
     * Attempts to obtain the object mapped to specified object key. Will return null if no such entry is cached, if
     * caching is disabled, or if the cache was just invalidated because the console state file changed.
     *
     * @param key Key to look up object
     * @return the cached object, or null
     */
    public Object get(final String key) {
        Object obj = null;

        if ( objCache != null ) {
            // cache is invalidated if the console state file has changed
            if ( consoleStatFile.lastModified() > consoleStatFileTime ) {
                if ( isTraceEnabled() ) trace("Invalidating cache, modification time changed");
                synchronized(objCache) {
                    objCache.clear();
                }
                // Recording the new time means later lookups hit the cache again until the next
                // modification.
                consoleStatFileTime = consoleStatFile.lastModified();
            }
            else {
                synchronized(objCache) {
                    obj = objCache.get(key);
                    if ( isTraceEnabled() && obj != null) {
                        trace("Retreived cached object " + obj + ", key " + key);
                    }
                }
            }
        }

        return obj;
    }
}
