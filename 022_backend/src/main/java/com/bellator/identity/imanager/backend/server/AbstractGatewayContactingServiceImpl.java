/*
 * Rewrites a service URL so that it reaches gateways running older software on a fixed port. A
 * gateway with no reported version, or with a version that VersionUtil.toLong orders at or above
 * 6.0.0-1, gets the template back unchanged.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.identity.common.VersionUtil;
import com.bellator.identity.common.data.AbstractObject;
import com.bellator.identity.common.data.Gateway;

import java.net.MalformedURLException;
import java.net.URL;

public class AbstractGatewayContactingServiceImpl extends AbstractObject {

    private static final long LEGACY_THRESHOLD = VersionUtil.toLong("6.0.0-1");
    private static final int LEGACY_PORT = 5502;

    public static String adjustUrlForGateway(Gateway gateway, String templateUrl) {
        String newUrl = templateUrl;

        if (gateway.getSoftwareVersion() != null &&
                VersionUtil.toLong(gateway.getSoftwareVersion()) < LEGACY_THRESHOLD) {
            try {
                URL existingUrl = new URL(templateUrl);

                // Keeps the protocol, host, and path with its query, and replaces only the port
                // with 5502, whether the template gave a port or not.
                newUrl = new URL(existingUrl.getProtocol(), existingUrl.getHost(), LEGACY_PORT, existingUrl.getFile()).toString();
            }
            catch(MalformedURLException e) {
                // A malformed template surfaces as an unchecked exception, and only for legacy
                // gateways, since newer ones skip parsing.
                throw new IllegalArgumentException("Invalid URL", e);
            }
        }

        return newUrl;
    }

}
