/*
 * Converts shell-style glob strings into compiled regular expressions and caches the results per
 * glob and case-sensitivity flag. A caller asks getGlobPattern, which looks up a GlobMatch key in
 * a soft-valued Guava cache; on a miss the loader runs globToRegex, which rewrites the glob
 * character by character and then fetches the compiled Pattern from the injected patternCache. The
 * injected cache must therefore be set before the first uncached lookup.
 */
package com.bellator.identity.imanager.backend.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.liquidwarelabs.objectbase.AbstractLoggingObject;
import com.bellator.identity.common.backend.util.PatternMatch;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

public class GlobUtil extends AbstractLoggingObject {
    /**
     * Supplied from outside through setPatternCache; globToRegex hands each converted regex string
     * and flag to this cache, so no Pattern is compiled in this class.
     */
    private LoadingCache<PatternMatch, Pattern> patternCache;

    /**
     * Values are soft references, so under memory pressure Guava may drop entries and later
     * rebuild them by calling the loader again.
     */
    private LoadingCache<GlobMatch, Pattern> globRegexPatternCache =
            CacheBuilder
            .<GlobMatch, Pattern> newBuilder()
            .softValues()
            .build(new CacheLoader<GlobMatch, Pattern>() {
                @Override
                public Pattern load(GlobMatch glob) throws Exception {
                    return globToRegex(glob);
                }
            });

    public LoadingCache<PatternMatch, Pattern> getPatternCache() {
        return patternCache;
    }

    public void setPatternCache(LoadingCache<PatternMatch, Pattern> patternCache) {
        this.patternCache = patternCache;
    }

    /**
     * Case-sensitive shortcut for the two-argument form.
     */
    public Pattern getGlobPattern(String pattern) throws ExecutionException {
        return getGlobPattern(pattern, false);
    }

    /**
     * Any exception from conversion or from the injected cache arrives wrapped in
     * ExecutionException by LoadingCache.get.
     */
    public Pattern getGlobPattern(String pattern, boolean caseInsenstive) throws ExecutionException {
        return globRegexPatternCache.get(new GlobMatch(pattern, caseInsenstive));
    }

    /**
     * Example: "*.{txt,log}" becomes ".*\.(txt|log)": the star gives ".*", the dot is escaped,
     * braces become a group and the comma inside it becomes an alternation bar.
     */
    private Pattern globToRegex(GlobMatch pattern) throws ExecutionException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Converting glob pattern {} to regex", pattern);
        }

        String glob = pattern.getGlob();

        StringBuilder sb = new StringBuilder(glob.length());
        // Nesting depths of brace groups and bracket classes, plus the index right after the
        // latest '[', used to detect a leading '!' or '^'.
        int inGroup = 0;
        int inClass = 0;
        int firstIndexInClass = -1;
        char[] arr = glob.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            char ch = arr[i];
            switch (ch) {
                case '\\':
                    // A trailing lone backslash has nothing to escape, so it is emitted as is.
                    if (++i >= arr.length) {
                        sb.append('\\');
                    } else {
                        char next = arr[i];
                        switch (next) {
                            // An escaped comma is emitted bare, so it stays a literal comma even
                            // inside a brace group instead of becoming '|'.
                            case ',':
                                // escape not needed
                                break;
                            // Falls through to the default branch, giving two backslashes so the
                            // regex sees a literal backslash followed by the letter rather than a
                            // quote-block marker.
                            case 'Q': // escape chars that mess up regex
                            case 'E':
                                sb.append('\\');
                            default:
                                sb.append('\\');
                        }
                        sb.append(next);
                    }
                    break;
                // Inside a bracket class the star and question mark are literal members, so they
                // are copied unchanged.
                case '*':
                    if (inClass == 0) {
                        sb.append(".*");
                    } else {
                        sb.append('*');
                    }
                    break;
                case '?':
                    if (inClass == 0) {
                        sb.append('.');
                    } else {
                        sb.append('?');
                    }
                    break;
                case '[':
                    inClass++;
                    // Records the position of the first character inside the class, so a '!' or
                    // '^' there can be recognised as a negation or literal caret.
                    firstIndexInClass = i+1;
                    sb.append('[');
                    break;
                case ']':
                    inClass--;
                    sb.append(']');
                    break;
                case '.':
                case '(':
                case ')':
                case '+':
                case '|':
                case '^':
                case '$':
                case '@':
                case '%':
                    // Outside a class these are regex metacharacters and get escaped; inside one
                    // only a leading caret is escaped, so "[^a]" matches a literal caret or 'a'.
                    if (inClass == 0 || (firstIndexInClass == i && ch == '^')) {
                        sb.append('\\');
                    }
                    sb.append(ch);
                    break;
                // A leading '!' negates the class: "[!a]" becomes "[^a]".
                case '!':
                    if (firstIndexInClass == i) {
                        sb.append('^');
                    } else {
                        sb.append('!');
                    }
                    break;
                case '{':
                    inGroup++;
                    sb.append('(');
                    break;
                case '}':
                    inGroup--;
                    sb.append(')');
                    break;
                // Only commas inside a brace group separate alternatives; elsewhere they are
                // literal.
                case ',':
                    if (inGroup > 0) {
                        sb.append('|');
                    } else {
                        sb.append(',');
                    }
                    break;
                // A glob space matches any single whitespace character in the regex.
                case ' ':
                    sb.append("\\s");
                    break;
                default:
                    sb.append(ch);
                }

            if (getLog().isDebugEnabled()) {
                getLog().debug("Converted pattern is: {}", sb);
            }
        }

        // Converted text and the case flag together form the key into the injected cache.
        return getPatternCache().get(new PatternMatch(sb.toString(), pattern.isCaseInsensitive()));
    }

    /**
     * Cache key pairing a glob with its case flag; equality and hashing also compare the owning
     * GlobUtil, so keys from different instances never match.
     */
    private class GlobMatch {
        private String glob;
        private boolean caseInsensitive;

        public GlobMatch(String glob, boolean caseInsensitive) {
            this.glob = glob;
            this.caseInsensitive = caseInsensitive;
        }

        public String getGlob() {
            return glob;
        }
        public boolean isCaseInsensitive() {
            return caseInsensitive;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getEnclosingInstance().hashCode();
            result = prime * result + Objects.hash(caseInsensitive, glob);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            GlobMatch other = (GlobMatch) obj;
            if (!getEnclosingInstance().equals(other.getEnclosingInstance())) {
                return false;
            }
            return caseInsensitive == other.caseInsensitive && Objects.equals(glob, other.glob);
        }
        private GlobUtil getEnclosingInstance() {
            return GlobUtil.this;
        }
    }
}
