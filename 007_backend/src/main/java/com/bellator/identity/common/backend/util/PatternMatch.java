package com.bellator.identity.common.backend.util;

import java.util.Objects;

/**
 * The key of the {@link PatternCache}: a regular expression and whether it is matched without
 * regard to case. The same expression with a different case flag is another key.
 */
public class PatternMatch {
    private final String pattern;
    private final boolean caseInsensitive;

    public PatternMatch(String pattern, boolean caseInsensitive) {
        this.pattern = pattern;
        this.caseInsensitive = caseInsensitive;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    @Override
    public int hashCode() {
        return Objects.hash(caseInsensitive, pattern);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PatternMatch other = (PatternMatch) obj;
        return caseInsensitive == other.caseInsensitive && Objects.equals(pattern, other.pattern);
    }
}
