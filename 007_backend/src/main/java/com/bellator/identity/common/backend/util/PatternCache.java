package com.bellator.identity.common.backend.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.ForwardingLoadingCache;
import com.google.common.cache.LoadingCache;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PatternCache class is a cache of patterns. This cache uses soft references for caching the patterns.
 * This helps reduce memory usage for the cached patterns.
 */
public class PatternCache extends ForwardingLoadingCache<PatternMatch, Pattern> {

    private final Logger log = LoggerFactory.getLogger (getClass ());

    private final LoadingCache<PatternMatch, Pattern> internalCache;

    public PatternCache () {
        // Use a soft reference value to ensure the regex pattern is not held onto if it is not used.
        internalCache = CacheBuilder.newBuilder ().softValues ().
            build (new CacheLoader<PatternMatch, Pattern> () {
                @Override
                public Pattern load (PatternMatch pm)
                    throws Exception {
                    if (log.isTraceEnabled ()) {
                        log.trace ("Initializing pattern: {}", pm.getPattern ());
                    }
                    // Always applied: ^ and $ match at line breaks and . also matches newlines.
                    int opts = Pattern.MULTILINE | Pattern.DOTALL;
                    if (pm.isCaseInsensitive ()) {
                        opts |= Pattern.CASE_INSENSITIVE;
                    }
                    // A syntax error thrown here reaches Guava cache callers wrapped, not as a
                    // bare PatternSyntaxException.
                    return Pattern.compile (pm.getPattern (), opts);
                }
            });
    }

    @Override
    protected LoadingCache<PatternMatch, Pattern> delegate () {
        // Every inherited cache operation goes through this loader, so patterns reclaimed through
        // soft values are compiled again on demand.
        return internalCache;
    }

}
