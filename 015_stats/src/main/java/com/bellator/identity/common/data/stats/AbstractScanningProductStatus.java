/*
 * Per-product state of a scanning protection product, layered on a named health status. It records
 * when the product last scanned, when its signatures were last updated, whether they are current,
 * and how many threats it reports. Every field is boxed and stays null until set.
 */
package com.bellator.identity.common.data.stats;

import java.util.Date;

public abstract class AbstractScanningProductStatus extends AbstractNamedHealthStatus 
{
	private Date lastScanTime;
	private Date lastSignatureUpdateTime;
	private Boolean signaturesUpToDate;
	private Integer threatCount;

	public Date getLastScanTime() { return lastScanTime; }
	public void setLastScanTime(Date lastScanTime) { this.lastScanTime = lastScanTime;	}

	public Date getLastSignatureUpdateTime() { return lastSignatureUpdateTime; }
	public void setLastSignatureUpdateTime(Date lastSignatureUpdateTime) { this.lastSignatureUpdateTime = lastSignatureUpdateTime; }

	public Integer getThreatCount() { return threatCount; }
	public void setThreatCount(Integer threatCount) { this.threatCount = threatCount; }

	/**
	 * Uses the is prefix on a boxed Boolean, so callers must handle a null return.
	 */
	public Boolean isSignaturesUpToDate() {	return signaturesUpToDate; }
	public void setSignaturesUpToDate(Boolean signaturesUpToDate) {	this.signaturesUpToDate = signaturesUpToDate; }
}
