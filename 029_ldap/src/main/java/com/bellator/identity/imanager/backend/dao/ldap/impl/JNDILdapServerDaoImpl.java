package com.bellator.identity.imanager.backend.dao.ldap.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ArrayUtil;
import com.bellator.identity.imanager.backend.dao.ldap.LdapSearchEntryFoundEvent;
import com.bellator.identity.imanager.backend.dao.ldap.LdapServerListener;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.PermissionDeniedDataAccessException;

/**
 * <p><b>Title:</b><br>
 * JNDI LDAP Server DAO implementation.</p>
 *
 * <p><b>Description:</b><br>
 * Implementation of a LDAP DAO that uses JNDI calls to access LDAP data.</p>
 *
 */
public class JNDILdapServerDaoImpl extends AbstractJNDILdapServerDaoImpl {
    private static final String LDAP_CONTEXT_FACTORY_PATH = "com.sun.jndi.ldap.LdapCtxFactory";

    private static final String GENERIC_ERROR_MESSAGE = "Error searching LDAP server";

    private static final String INVALID_AUTH_MESSAGE = "Invalid authentication credentials";

    /**
     * The reaper runs every 10000 ms, so an entry is closed up to 10 s after it has passed the
     * expiration time.
     */
    private static final long CONTEXT_CACHE_REAPER_POLL_TIME = 10000;

    private Map<Integer, ContextCacheEntry> contextCache = null;

    private boolean enableContextCaching = false;

    private long contextCacheExpirationTime = 0;

    /**
     * Schedules the contexts in the cache to be reaped.
     */
    private void scheduleContextReaping() {
        if (isDebugEnabled()) {
            debug("Scheduling context reaping check in " + CONTEXT_CACHE_REAPER_POLL_TIME + " ms");
        }
        getScheduledExecutorService()
                .schedule(new ContextCacheReaper(contextCache, getContextCacheExpirationTime()), CONTEXT_CACHE_REAPER_POLL_TIME,
                        TimeUnit.MILLISECONDS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAuthenticate(URI[] serverUrls, String name, String password, String searchBase) throws DataAccessException {
        // Servers are tried in array order until one bind succeeds. An empty array returns false
        // without contacting anything.
        boolean success = false;

        try {
            for (int i = 0; i < serverUrls.length && !success; i++) {
                try {
                    getLdapContext(serverUrls[i], name, password, null);
                    success = true;
                } catch (CommunicationException e) {
                    warn("Failed to communicate to server: " + serverUrls[i] + ", will try next server if available", e);

                    // A communication failure on the last server is rethrown and reported as
                    // DataAccessResourceFailureException. A failure on any earlier server only
                    // moves on to the next one.
                    if (i == serverUrls.length - 1) {
                        error("Failed to communicate with all servers");
                        throw e;
                    }
                }
            }

        } catch (AuthenticationException e) {
            // This is fine, auth failed

        } catch (NamingException e) {
            throw new DataAccessResourceFailureException(GENERIC_ERROR_MESSAGE, e);

        }

        return success;
    }

    /**
     * Creates a hashtable listing the environment variables needed to create an ldap context for the given url and credentials.
     *
     * @param adminName
     *          the administrator name
     * @param adminPassword
     *          the administrator password
     * @param serverUrl
     *          the URL of the server
     * @param binaryAttributes
     *          the list of attributes that should be handled by the context as a byte[].  If this parameter is not specified, the
     *          byte[] is inferred
     * @return the Hashtable with the environment variables
     */
    private Hashtable createEnvironmentHashtable(final String adminName, final String adminPassword, final URI serverUrl,
            final String[] binaryAttributes) {
        final Hashtable env = new Hashtable();

        // Initialize the environment for making the connection
        env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY_PATH);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");

        // Hashtable rejects null values, so a null name or password throws NullPointerException
        // here.
        env.put(Context.SECURITY_PRINCIPAL, adminName);

        // Password for authentication
        env.put(Context.SECURITY_CREDENTIALS, adminPassword);

        // Socket connect timeout in millis (5 secs)
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");

        // Socket read timeout in millis
        env.put("com.sun.jndi.ldap.read.timeout", "30000");

        // URL to contact
        env.put(Context.PROVIDER_URL, serverUrl.toString());

        // This runs after the fixed entries, so anything it puts for the same key replaces them.
        setCommonEnvironmentVariables(serverUrl, env);

        // Set binary attributes, if any were specified
        if (binaryAttributes != null) {
            // The names are joined with spaces, so {"a", "b"} becomes "a b".
            env.put("java.naming.ldap.attributes.binary", ArrayUtil.join(binaryAttributes, " "));
        }

        return env;
    }

    /**
     * Return the amount of time entries that have been accessed (via {@link ContextCacheEntry#getContext()} should be in the cache
     * before they get removed.
     *
     * @return the cache expiration time
     */
    public long getContextCacheExpirationTime() {
        return contextCacheExpirationTime;
    }

    /**
     * Gets the ldap context for the passed server and credentials.  If caching is enabled, a cached context will be returned, if
     * present.  Else, a new context is created and added to the cache.
     *
     * @param serverUrl
     *            the LDAP server's URL
     * @param adminName
     *            the name to use for authentication
     * @param adminPassword
     *            the password to use for authentication
     * @param binaryAttributes
     *          the list of attributes that should be handled by the context as a byte[].  If this parameter is not specified, the
     *          byte[] is inferred
     * @return the LDAP context
     * @throws NamingException
     *             thrown when an error occurs during connection
     */
    private synchronized LdapContext getLdapContext(final URI serverUrl, final String adminName, final String adminPassword,
            final String[] binaryAttributes) throws NamingException {
        LdapContext context = null;

        if (isDebugEnabled()) {
            debug("Getting ldap context for " + serverUrl + ", admin = " + adminName);
        }

        // The environment is built before the cache lookup so that a cached context can be checked
        // against it.
        final Integer ldapContextIdentifier = getLdapContextIdentifier(serverUrl, adminName, adminPassword);
        final Hashtable env = createEnvironmentHashtable(adminName, adminPassword, serverUrl, binaryAttributes);

        if (isEnableContextCaching()) {
            synchronized (contextCache) {
                // The size is read before any insertion. A size of 0 means no reaper is pending,
                // because the reaper stops rescheduling itself once the cache is empty.
                final int curCacheSize = contextCache.size();

                // getContext refreshes lastAccessTime, so each cache hit pushes back expiry.
                context =
                        contextCache.get(ldapContextIdentifier) != null ? contextCache.get(ldapContextIdentifier).getContext() : null;

                if (context != null) {
                    if (isDebugEnabled()) {
                        debug("Found cached context");
                    }

                    // Clear the old environment
                    if (!context.getEnvironment().equals(env)) {
                        context.getEnvironment().clear();

                        // Populate the new environment
                        for (final Object key : env.keySet()) {
                            context.addToEnvironment(key.toString(), env.get(key));
                        }
                    }
                }

                if (curCacheSize == 0) {
                    // This is a new addition, so schedule a reaping if it wasn't there before
                    scheduleContextReaping();
                }
            }
        }

        if (context == null) {
            if (isDebugEnabled()) {
                debug("Caching not enabled or no cached context found.  Creating new");
            }

            // The bind happens here, so wrong credentials surface as AuthenticationException from
            // this line.
            context = new InitialLdapContext(env, null);

            if (isEnableContextCaching()) {
                // Add the new context
                final ContextCacheEntry cacheEntry =
                        new ContextCacheEntry();
                cacheEntry.setContext(context);

                synchronized (contextCache) {
                    // A put with an existing identifier replaces that entry.
                    contextCache.put(ldapContextIdentifier, cacheEntry);
                }
            }
        }

        return context;
    }

    /**
     * Gets the identifer that identifies the ldap/admin/password combo.
     *
     * @param serverUrl
     *          the server's URL
     * @param adminName
     *          the administrator's name
     * @param adminPassword
     *          the administrator's password
     * @return the identifier that identifies the ldap/admin/password combo
     */
    private Integer getLdapContextIdentifier(final URI serverUrl, final String adminName, final String adminPassword) {
        // This XORs the three hash codes. A null URL, name or password throws
        // NullPointerException.
        return serverUrl.hashCode() ^ adminName.hashCode() ^ adminPassword.hashCode();
    }

    /**
     * Returns whether context caching is enabled. If false, contexts are closed after every search.
     *
     * @return true if the context cache is enabled, false if not
     */
    public boolean isEnableContextCaching() {
        return enableContextCaching;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void searchAsynchronousImpl(final URI serverUrl, final String adminName, final String adminPassword,
            final String searchBase, final String searchFilter, final String[] returnedAtts, final String[] binaryAtts, final int pageSize,
            final LdapServerListener searchListener) throws DataAccessException {
        LdapContext ctx = null;
        NamingEnumeration results = null;

        try {
            if (isDebugEnabled()) {
                debug("Creating LdapContext");
            }
            ctx = getLdapContext(serverUrl, adminName, adminPassword, binaryAtts);
            // Activate paged results
            final int searchPageSize = getPageSize(ctx, pageSize);

            // Binary attributes are merged into the returned attributes so they are fetched even
            // when not listed there.
            final SearchControls searchControls = createSearchControls(mergeAttributes(returnedAtts, binaryAtts));

            final Control[] controls = createControls(searchPageSize, null);
            // A null controls array means the search goes out without request controls.
            if (controls != null) {
                ctx.setRequestControls(controls);
            }

            byte[] cookie;

            int entryCount = 0;

            do {
                if (isDebugEnabled()) {
                    debug("Searching " + serverUrl + ".  Current entries found: " + entryCount + ", page size = "
                            + searchPageSize);
                }

                results = ctx.search(searchBase, searchFilter, searchControls);

                while (results != null && results.hasMoreElements()) {
                    final SearchResult searchResult = (SearchResult) results.next();

                    searchListener.entryFound(new LdapSearchEntryFoundEvent(this, parseResult(searchResult)));

                    entryCount++;
                }

                // When paging is on, the cookie from this page's response goes into the next
                // request. The loop ends on a null or empty cookie. With no paging there is
                // exactly one search.
                if (searchPageSize > 0) {
                    debug("Checking for next page");

                    // Examine the paged results control response
                    cookie = parseControls(ctx.getResponseControls());

                    debug("Cookie read on end-of-page: " + (cookie != null));

                    ctx.setRequestControls(createControls(searchPageSize, cookie));
                } else {
                    cookie = null;
                }
            } while (cookie != null && cookie.length != 0);

            if (isDebugEnabled()) {
                debug(entryCount + " entries found");
            }

        } catch (final AuthenticationException e) {
            throw new PermissionDeniedDataAccessException(INVALID_AUTH_MESSAGE, e);

        } catch (final NamingException e) {
            throw new DataAccessResourceFailureException(GENERIC_ERROR_MESSAGE, e);

        } catch (final IOException e) {
            throw new DataAccessResourceFailureException(GENERIC_ERROR_MESSAGE, e);

        } finally {
            try {
                // Release the search results
                if (results != null) {
                    results.close();
                }

                // A NamingException thrown while closing replaces any exception already
                // propagating from the try block.
                if (ctx != null && !enableContextCaching) {
                    // Only close the context if caching is disabled.  Else, it needs to stay alive.
                    ctx.close();
                }

            } catch (final NamingException e) {
                throw new DataAccessResourceFailureException(GENERIC_ERROR_MESSAGE, e);
            }
        }
    }

    /**
     * Set how long entries should remain in the cache.
     *
     * @param contextCacheExpirationTime
     *            the cache expiration time
     */
    public void setContextCacheExpirationTime(final long contextCacheExpirationTime) {
        this.contextCacheExpirationTime = contextCacheExpirationTime;
    }

    /**
     * Enables context caching. If not enabled, contexts are closed immediately after a search or other operation.
     *
     * @param enableContextCaching
     *            true to enable context caching, false to disable
     */
    public void setEnableContextCaching(final boolean enableContextCaching) {
        this.enableContextCaching = enableContextCaching;
        // Every call starts a new empty map, even when disabling. This must run before any
        // getLdapContext call with caching on, because the cache is null until then and the code
        // locks on it.
        contextCache = new HashMap<Integer, ContextCacheEntry>();
    }

    /**
     * <p>
     * <b>Title:</b><br>
     * JNDI context cache entry.
     * </p>
     *
     * <p>
     * <b>Description:</b><br>
     * A cache entry for the JNDI context cache.
     * </p>
     *
     */
    private class ContextCacheEntry {

        private LdapContext context;

        private long lastAccessTime;

        /**
         * Returns the context in the entry.
         *
         * @return the context
         */
        public LdapContext getContext() {
            // Reading the context counts as an access and restarts its expiry clock.
            lastAccessTime = System.currentTimeMillis();
            return context;
        }

        /**
         * Returns the last time the entry was accessed.
         *
         * @return the last time the entry was accessed.
         */
        public long getLastAccessTime() {
            return lastAccessTime;
        }

        /**
         * Sets the context to place in the entry.
         *
         * @param context
         *            the context
         */
        public void setContext(final LdapContext context) {
            // A new entry starts its age at insertion time.
            lastAccessTime = System.currentTimeMillis();
            this.context = context;
        }
    }

    /**
     * <p>
     * <b>Title:</b><br>
     * JNDI context cache reaper.
     * </p>
     *
     * <p>
     * <b>Description:</b><br>
     * Reaps the JNDI context cache.
     * </p>
     *
     */
    private class ContextCacheReaper extends LoggingObject implements Runnable {

        /**
         * The cache.
         *
         **/
        private Map<Integer, ContextCacheEntry> contextCache = null;

        /**
         * The maximum age of entries in the cache.
         *
         **/
        private long maxAge = 0;

        /**
         * Creates a new ContextCacheReaper.
         *
         * @param contextCache
         *            the cache
         * @param maxAge
         *            the maximum age of entries in the cache
         */
        public ContextCacheReaper(final Map<Integer, ContextCacheEntry> contextCache, final long maxAge) {
            super();
            this.contextCache = contextCache;
            this.maxAge = maxAge;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            if (isDebugEnabled()) {
                debug("Purging old contexts");
            }

            // The lock is held across the close calls, so getLdapContext waits until the sweep
            // ends.
            synchronized (contextCache) {
                final List<Integer> cacheKeysToRemove = new ArrayList<Integer>();

                final Iterator<Integer> keys = contextCache.keySet().iterator();
                while (keys.hasNext()) {
                    final Integer contextKey = (Integer) keys.next();

                    // getLastAccessTime is used because getContext would refresh the entry being
                    // tested. With maxAge 60000 and polls every 10 s, an unused entry is closed
                    // 60–70 s after its last access. With maxAge 0, every entry found is removed.
                    if ((System.currentTimeMillis() - ((ContextCacheEntry) contextCache.get(contextKey)).getLastAccessTime())
                            >= maxAge) {
                        // Keys are collected first because calling remove on the map during keySet
                        // iteration would throw ConcurrentModificationException.
                        cacheKeysToRemove.add(contextKey);
                    }
                }

                if (isDebugEnabled()) {
                    debug("Removing " + cacheKeysToRemove.size() + " cached contexts");
                }

                // Remove any extra cache entries
                for (int i = 0; i < cacheKeysToRemove.size(); i++) {
                    final Object key = cacheKeysToRemove.get(i);

                    try {
                        contextCache.get(key).getContext().close();

                    } catch (final NamingException e) {
                        // The entry is removed even if closing fails.
                        warn("Error", e);
                    }

                    contextCache.remove(key);
                }

                if (contextCache.size() > 0) {
                    // Items still exist.  Schedule a reaping
                    scheduleContextReaping();
                }

            }
        }

        /**
         * Sets the maximum age of entries in the cache.
         *
         * @param maxAge
         *            the maximum age of entries in the cache
         */
        public void setMaxAge(final long maxAge) {
            this.maxAge = maxAge;
        }

    }

}
