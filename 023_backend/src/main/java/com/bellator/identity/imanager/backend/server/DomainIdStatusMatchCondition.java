/*
 * Matches an asynchronous status to one domain by comparing ids. The constructor used leaves the
 * other field unset, as null or zero, and each side takes the Domain object's id when one is
 * present.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.identity.common.data.AbstractAsynchronousDomainStatus;
import com.bellator.identity.common.data.Domain;

final class DomainIdStatusMatchCondition<T extends AbstractAsynchronousDomainStatus> implements StatusMatchCondition<T> {
	private Domain domain;
	private int domainId;

	public DomainIdStatusMatchCondition(Domain domain) {
		this.domain = domain;
	}

	public DomainIdStatusMatchCondition(int domainId) {
		this.domainId = domainId;
	}

	@Override
	public boolean matches(T status) {
		// For example, a status holding Domain id 7 and a condition built from the int 7 both
		// resolve to 7, so they match.
		int srcDomId = status.getDomain() != null ? status.getDomain().getId() : status.getDomainId();
		int thisDomId = domain != null ? domain.getId() : domainId;
		return srcDomId == thisDomId;
	}
}
