package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * Status of an asynchronous operation on a domain. The domain is known either as an object or,
 * before it is loaded, by its id only.
 */
@XmlType(name = "AbstractAsynchronousDomainStatus")
public abstract class AbstractAsynchronousDomainStatus extends AbstractAsynchronousStatus {

	protected Domain domain;
	private int domainId;

	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
		updateLastStatusUpdateTime();
	}

	public int getDomainId() {
		return domainId;
	}

	public void setDomainId(int domainId) {
		this.domainId = domainId;
		updateLastStatusUpdateTime();
	}
}
