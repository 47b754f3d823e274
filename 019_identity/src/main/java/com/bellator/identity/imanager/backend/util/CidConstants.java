package com.bellator.identity.imanager.backend.util;

import com.bellator.identity.common.VersionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for strong card ID
 *
 */
public class CidConstants {
    private static final Logger LOG = LoggerFactory.getLogger(CidConstants.class);
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String LEGACY_SIGNATURE_ALGORITHM = "RIPEMD160withRSA";
    private static final long ALGORITHM_SWITCH_VERSION = 5400L;
    public static final String TRIMMED_VERSION = "-0";

    /**
     * @return Java name of the current signature algorithm.
     */
    public static final String getSignatureAlgorithm() {
        return SIGNATURE_ALGORITHM;
    }
    
    /**
     * Lookup the signature algorithm that corresponds to a driver version string.
     * 
     * @param version driver version string
     * @return {@link #getSignatureAlgorithmForVersion(long)} for the version parsed from 
     *   {@code version}
     */
    public static final String getSignatureAlgorithmForVersion(String version) {
        return getSignatureAlgorithmForVersion(VersionUtil.toLong(version));
    }

    /**
     * Check a numeric driver version and return what signature algorithm the
     * driver uses.
     * @param version numeric driver version
     * @return the legacy algorithm for versions below the switch version,
     * otherwise the current one
     */
    public static final String getSignatureAlgorithmForVersion(long version) {
        // A version equal to the switch version already uses the current algorithm.
        return (version < ALGORITHM_SWITCH_VERSION) ? LEGACY_SIGNATURE_ALGORITHM : SIGNATURE_ALGORITHM;
    }
    
    /**
     * Lookup the numeric driver version that corresponds to a driver version
     * string that still carries its driver type.
     * 
     * @param driverString driver version string
     * @return {@link VersionUtil#toLong(String)}
     */
    public static final long getDriverVersionForDriverString(String driverString) {
        // The driver type must be stripped before trimming, because trimming cuts at the first '-'
        // and would otherwise keep only the type. For example "abc-5.4.1-rc" becomes "5.4.1-rc",
        // then "5.4.1-0".
        return VersionUtil.toLong(trimVersion(removeDriverTypeFromVersion(driverString)));
    }
    
    /**
     * Remove the driver type prefix from a driver version string.
     * 
     * @param version driver version string
     * @return {@code String} between the first '-' character and the end of {@code version},
     * or all of {@code version} if it doesn't have a '-'
     */
    public static final String removeDriverTypeFromVersion(String version) {
        // indexOf gives -1 when there is no '-', so the start becomes 0 and the whole string is
        // returned. A null version throws NullPointerException.
        return version.substring(version.indexOf('-') + 1, version.length());
    }
    
    /**
     * Trim everything after the first '-' out of a driver version. 
     * 
     * @param version throws NPE if {@code null}
     * @return {@code String} before the first '-' character in {@code version},
     * or all of {@code version} if it doesn't have a '-', with
     * {@link #TRIMMED_VERSION} appended
     */
    public static final String trimVersion(String version) {
        // The guard skips building the message string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Trimming version: " + version);
        }
        // don't allow variation after the first '-' in driver versions
        String trimmedVersion = (version.indexOf('-') > 0) 
                ? version.substring(0, version.indexOf('-')) : version;
        // A '-' at index 0 is not treated as a separator, so "-rc" is kept whole and becomes
        // "-rc-0". The suffix is appended even when nothing was cut.
        trimmedVersion += TRIMMED_VERSION;
        if (LOG.isDebugEnabled()) {
        	LOG.debug("Trimmed version is: " + trimmedVersion);
        }
        return trimmedVersion;
    }
}
