package com.bellator.identity.common.data;

import com.bellator.common.net.IpRange;

import java.net.URL;
import java.util.Collection;

/**
 * What happens to a machine that fails its health check: the addresses it may still reach, the
 * message shown to its user and the page it is redirected to.
 */
public interface RemediationHealthCheckComponent extends HealthCheckComponent {

	Collection<IpRange> getAllowableIpAddresses();

	void setAllowableIpAddresses(Collection<IpRange> allowableIpAddresses);

	boolean isAutomaticUrlRedirectionEnabled();

	void setAutomaticUrlRedirectionEnabled(boolean autoUrlRedirect);

	URL getRedirectionUrl();

	void setRedirectionUrl(URL url);

	String getUserMessage();

	void setUserMessage(String userMessage);

	boolean isUserMessagePopupEnabled();

	void setUserMessagePopupEnabled(boolean userMsgPopupEnabled);

	Object clone();
}
