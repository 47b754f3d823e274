package com.bellator.identity.common.data;

import java.util.Date;

/**
 * A trusted network (collector group): the gateways of one network and the policy they enforce.
 * Rejects are logged by direction: bit 1 inbound, bit 2 outbound.
 */
public interface TrustedNetwork extends SoftDeletableDataObject, Dirty {

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	boolean isHighAvailability();

	void setHighAvailability(boolean highAvailability);

	boolean isPolicyActive();

	void setPolicyActive(boolean policyActive);

	Date getPolicyLastUpdate();

	void setPolicyLastUpdate(Date policyLastUpdate);

	int getRejectsLogged();

	void setRejectsLogged(int rejectsLogged);

	boolean isRejectsLoggedInbound();

	void setRejectsLoggedInbound(boolean loggedInbound);

	boolean isRejectsLoggedOutbound();

	void setRejectsLoggedOutbound(boolean loggedOutbound);

	boolean isLoggingOn();

	void setLoggingOn(boolean loggingOn);

	boolean isConnectionsTracked();

	void setConnectionsTracked(boolean connectionsTracked);

	boolean isInline();

	void setInline(boolean inline);
}
