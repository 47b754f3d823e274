/*
 * Static checks that a string parses as an IP address, a domain name, or either, using Guava, with
 * null or empty input rejected before any parsing.
 */
package com.bellator.common.validation;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import org.apache.commons.lang3.StringUtils;

/**
 * General validation methods
 */
public class ValidationUtils {

    public static boolean isValidIpAddress(String ipAddress) {
        return StringUtils.isNotEmpty(ipAddress) && InetAddresses.isInetAddress(ipAddress);
    }

    public static boolean isValidHostname(String hostName) {
        return StringUtils.isNotEmpty(hostName) && InternetDomainName.isValid(hostName);
    }

    public static boolean isValidIpOrHostname(String value) {
        // The IP form is tried first; passing either check returns true.
        return isValidIpAddress(value) || isValidHostname(value);
    }
}
