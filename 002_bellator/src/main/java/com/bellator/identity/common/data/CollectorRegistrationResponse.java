/*
 * A JAXB-mapped reply made of a version string and two flags that say whether CID data and network
 * data should be collected.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CollectorRegistrationResponseType")
public class CollectorRegistrationResponse {
	/**
	 * Package-private, so only code in this package can build a filled-in response. It routes each
	 * value through its setter.
	 */
	CollectorRegistrationResponse(String version, boolean collectCidData,
								  boolean collectNetData) {
		setVersion(version);
		setCollectCidData(collectCidData);
		setCollectNetData(collectNetData);
	}

	/**
	 * JAXB needs this no-argument constructor to build the object when reading it back. Both flags
	 * then start false and version starts null.
	 */
	public CollectorRegistrationResponse() {
	}

	private String version;

	private boolean collectCidData;

	private boolean collectNetData;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isCollectCidData() {
		return collectCidData;
	}

	public void setCollectCidData(boolean collectCidData) {
		this.collectCidData = collectCidData;
	}

	public boolean isCollectNetData() {
		return collectNetData;
	}

	public void setCollectNetData(boolean collectNetData) {
		this.collectNetData = collectNetData;
	}
}
