/*
 * Holds one display-protocol session sample as a plain mutable bean: a time span, the user in
 * three separate forms, the protocol type, nested value statistics for each traffic direction and
 * channel, and many free-form string maps of per-channel details. Every instance field starts
 * null, and each setter stores the reference it is given, so a caller that later changes a passed
 * map, list or Date also changes this object. Only toString does more than read or write one
 * field: it delegates to ObjectUtil.toString and falls back to an exception message. No equals or
 * hashCode is declared here.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.User;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DisplayProtocolStatistics
	implements Statistic {
    private static final long serialVersionUID = 7483576567666787682L;

    /**
     * Start and end of the sampled span; nothing here checks that both are set or that startTime
     * comes before endTime.
     */
    private Date startTime;
    private Date endTime;
    /**
     * Both units are declared together and have no default, so a reader must handle a null unit
     * before interpreting the size or speed figures.
     */
    private StatisticUnit sizeUnit, speedUnit;

    /**
     * The user is held three ways, as a User object, an OS-level id string and a numeric uid, and
     * no method keeps these consistent with one another.
     */
    private User user;

    private String userOsId;
    private Integer userUid;

    /**
     * Which display protocol produced this sample; null until setType is called.
     */
    private DisplayProtocolType type;
    // RECEIVED
    private DisplayProtocolValueStatistics receiveStats;
    /**
     * A boxed Float, so a missing reading (null) stays distinct from a real 0.0 percent loss.
     */
    private Float receivePacketLossPercent;
    // SENT
    private DisplayProtocolValueStatistics sentStats;
    /**
     * Same nullable form as the receive-side loss, for sent traffic.
     */
    private Float sentPacketLossPercent;

    // ROUND TRIP LATENCY
    private DisplayProtocolValueStatistics roundTripLatencyStats;

    // AUDIO
    private DisplayProtocolValueStatistics audioReceiveStats;
    /**
     * Each channel keeps separate receive and sent statistics objects, and either one may be null
     * on its own.
     */
    private DisplayProtocolValueStatistics audioSentStats;

    // IMAGING
    private DisplayProtocolValueStatistics imagingReceiveStats;
    private DisplayProtocolValueStatistics imagingSentStats;

    // USB
    private DisplayProtocolValueStatistics usbReceiveStats;
    private DisplayProtocolValueStatistics usbSentStats;

    // MIN IMAGE QUALITY PERCENTAGE
    private DisplayProtocolValueStatistics minimumImageQualityPercentStats;

    /**
     * Plain label for the sampled instance; no format or uniqueness is enforced here.
     */
    private String instanceName;
    /**
     * Free-form string details; the set of keys is not constrained by this class.
     */
    private Map<String, String> detailsMap;
	/**
	 * These per-category fields are lists of string maps with one map per list element, while the
	 * fields from sessionDataStats onward each hold a single map.
	 */
	private List<Map<String, String>> usbStats;
	private List<Map<String, String>> printerStats;
	private List<Map<String, String>> smartCardStats;
	private List<Map<String, String>> scannerStats;
	private List<Map<String, String>> cdmStats;
	private List<Map<String, String>> audioXaStats;
	/**
	 * Single-map statistics groups; each may be null independently of the others.
	 */
	private Map<String, String> sessionDataStats;
	private Map<String, String> clientStats;
	private Map<String, String> networkStats;
	private Map<String, String> branchRepeaterStats;
	private Map<String, String> mediaStreamStats;
	private Map<String, String> flashStats;
	private Map<String, String> graphicStats;
	private Map<String, String> d3dStats;
	private Map<String, String> thinwireStats;
	
	/**
	 * Returns the stored map itself, not a copy, so edits made through it show up in this object.
	 */
	public Map<String, String> getThinwireStats() {
		return thinwireStats;
	}

	/**
	 * Keeps the caller's map reference; replacing it drops the previous map entirely and does not
	 * merge the two.
	 */
	public void setThinwireStats(Map<String, String> thinwireStats) {
		this.thinwireStats = thinwireStats;
	}

	public Map<String, String> getD3dStats() {
		return d3dStats;
	}

	public void setD3dStats(Map<String, String> d3dStats) {
		this.d3dStats = d3dStats;
	}

	public Map<String, String> getGraphicStats() {
		return graphicStats;
	}

	public void setGraphicStats(Map<String, String> graphicStats) {
		this.graphicStats = graphicStats;
	}

	public Map<String, String> getFlashStats() {
		return flashStats;
	}

	public void setFlashStats(Map<String, String> flashStats) {
		this.flashStats = flashStats;
	}

	public Map<String, String> getMediaStreamStats() {
		return mediaStreamStats;
	}

	public void setMediaStreamStats(Map<String, String> mediaStreamStats) {
		this.mediaStreamStats = mediaStreamStats;
	}

	public Map<String, String> getBranchRepeaterStats() {
		return branchRepeaterStats;
	}

	public void setBranchRepeaterStats(Map<String, String> branchRepeaterStats) {
		this.branchRepeaterStats = branchRepeaterStats;
	}

	public Map<String, String> getNetworkStats() {
		return networkStats;
	}

	public void setNetworkStats(Map<String, String> networkStats) {
		this.networkStats = networkStats;
	}


	public Map<String, String> getClientStats() {
		return clientStats;
	}

	public void setClientStats(Map<String, String> clientStats) {
		this.clientStats = clientStats;
	}

	public Map<String, String> getSessionDataStats() {
		return sessionDataStats;
	}
	public void setSessionDataStats(Map<String, String> sessionDataStats) {
		this.sessionDataStats = sessionDataStats;
	}
	public List<Map<String, String>> getAudioXaStats() {
		return audioXaStats;
	}
	public void setAudioXaStats(List<Map<String, String>> audioXaStats) {
		this.audioXaStats = audioXaStats;
	}
	public List<Map<String, String>> getCdmStats() {
		return cdmStats;
	}
	public void setCdmStats(List<Map<String, String>> cdmStats) {
		this.cdmStats = cdmStats;
	}
	public List<Map<String, String>> getScannerStats() {
		return scannerStats;
	}
	public void setScannerStats(List<Map<String, String>> scannerStats) {
		this.scannerStats = scannerStats;
	}
	public List<Map<String, String>> getSmartCardStats() {
		return smartCardStats;
	}
	public void setSmartCardStats(List<Map<String, String>> smartCardStats) {
		this.smartCardStats = smartCardStats;
	}
	public List<Map<String, String>> getPrinterStats() {
		return printerStats;
	}
	public void setPrinterStats(List<Map<String, String>> printerStats) {
		this.printerStats = printerStats;
	}
	/**
	 * Returns the live list; adding or removing maps through it changes this sample.
	 */
	public List<Map<String, String>> getUsbStats() {
		return usbStats;
	}
	public void setUsbStats(List<Map<String, String>> usbStats) {
		this.usbStats = usbStats;
	}
	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	/**
	 * Returns the same map instance that setDetailsMap stored.
	 */
	public Map<String, String> getDetailsMap() {
		return detailsMap;
	}

	public void setDetailsMap(Map<String, String> detailsMap) {
		this.detailsMap = detailsMap;
	}

    public String getUserOsId() {
	return userOsId;
    }

    public void setUserOsId(String userOsId) {
	this.userOsId = userOsId;
    }


    /**
     * May return null, since no default unit is assigned.
     */
    public StatisticUnit getSizeUnit() {
	return sizeUnit;
    }

    public void setSizeUnit(StatisticUnit sizeUnit) {
	this.sizeUnit = sizeUnit;
    }

    public StatisticUnit getSpeedUnit() {
	return speedUnit;
    }

    public void setSpeedUnit(StatisticUnit speedUnit) {
	this.speedUnit = speedUnit;
    }

    public DisplayProtocolType getType() {
	return type;
    }

    /**
     * Passing null clears the protocol type; no validation is done.
     */
    public void setType(DisplayProtocolType type) {
	this.type = type;
    }

    /**
     * @return the startTime
     */
    public Date getStartTime() {
	return startTime;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(Date startTime) {
	// Stores the Date reference itself; because Date is mutable, changing that object later also
	// moves this sample's start time.
	this.startTime = startTime;
    }

    /**
     * @return the endTime
     */
    public Date getEndTime() {
	return endTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(Date endTime) {
	// Shares the caller's Date in the same way as setStartTime.
	this.endTime = endTime;
    }

 

    /**
     * @return the user
     */
    public User getUser() {
	return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
	// Replaces only the User object; userOsId and userUid keep their old values.
	this.user = user;
    }

    /**
     * Boxed Integer, so an unknown uid reads as null rather than 0.
     */
    public Integer getUserUid() {
	return userUid;
    }

    public void setUserUid(Integer userUid) {
	this.userUid = userUid;
    }

    public DisplayProtocolValueStatistics getReceiveStats() {
	return receiveStats;
    }

    public void setReceiveStats(DisplayProtocolValueStatistics receiveStats) {
	this.receiveStats = receiveStats;
    }

    public Float getReceivePacketLossPercent() {
	return receivePacketLossPercent;
    }

    public void setReceivePacketLossPercent(Float receivePacketLossPercent) {
	// Any Float is accepted, including null or values outside 0 to 100.
	this.receivePacketLossPercent = receivePacketLossPercent;
    }

    public DisplayProtocolValueStatistics getSentStats() {
	return sentStats;
    }

    public void setSentStats(DisplayProtocolValueStatistics sentStats) {
	this.sentStats = sentStats;
    }

    public Float getSentPacketLossPercent() {
	return sentPacketLossPercent;
    }

    public void setSentPacketLossPercent(Float sentPacketLossPercent) {
	this.sentPacketLossPercent = sentPacketLossPercent;
    }

    public DisplayProtocolValueStatistics getRoundTripLatencyStats() {
	return roundTripLatencyStats;
    }

    public void setRoundTripLatencyStats(
	    DisplayProtocolValueStatistics roundTripLatencyStats) {
	this.roundTripLatencyStats = roundTripLatencyStats;
    }

    public DisplayProtocolValueStatistics getAudioReceiveStats() {
	return audioReceiveStats;
    }

    public void setAudioReceiveStats(
	    DisplayProtocolValueStatistics audioReceiveStats) {
	this.audioReceiveStats = audioReceiveStats;
    }

    public DisplayProtocolValueStatistics getAudioSentStats() {
	return audioSentStats;
    }

    public void setAudioSentStats(DisplayProtocolValueStatistics audioSentStats) {
	this.audioSentStats = audioSentStats;
    }

    public DisplayProtocolValueStatistics getImagingReceiveStats() {
	return imagingReceiveStats;
    }

    public void setImagingReceiveStats(
	    DisplayProtocolValueStatistics imagingReceiveStats) {
	this.imagingReceiveStats = imagingReceiveStats;
    }

    public DisplayProtocolValueStatistics getImagingSentStats() {
	return imagingSentStats;
    }

    public void setImagingSentStats(
	    DisplayProtocolValueStatistics imagingSentStats) {
	this.imagingSentStats = imagingSentStats;
    }

    public DisplayProtocolValueStatistics getUsbReceiveStats() {
	return usbReceiveStats;
    }

    public void setUsbReceiveStats(DisplayProtocolValueStatistics usbReceiveStats) {
	this.usbReceiveStats = usbReceiveStats;
    }

    public DisplayProtocolValueStatistics getUsbSentStats() {
	return usbSentStats;
    }

    public void setUsbSentStats(DisplayProtocolValueStatistics usbSentStats) {
	this.usbSentStats = usbSentStats;
    }

    public DisplayProtocolValueStatistics getMinimumImageQualityPercentStats() {
	return minimumImageQualityPercentStats;
    }

    /**
     * Stores the reference as given, with no check of the percentage values inside it.
     */
    public void setMinimumImageQualityPercentStats(
	    DisplayProtocolValueStatistics minimumImageQualityPercentStats) {

	this.minimumImageQualityPercentStats = minimumImageQualityPercentStats;
    }

    /**
     * Builds the text through ObjectUtil.toString, which declares the two reflection exceptions
     * caught below; on either one the exception's localized message is returned instead of the
     * field dump.
     */
    @Override
    public String toString() {

	// Every path below reassigns this, so null survives only if ObjectUtil.toString or the caught
	// exception's message is itself null.
	String strValue = null;
	try {
	    strValue = ObjectUtil.toString(this);
	} catch (InvocationTargetException e) {
	    // Uses the wrapper exception's own message; the message of its underlying cause is not
	    // consulted.
	    strValue = e.getLocalizedMessage();
	} catch (IllegalAccessException e) {
	    // Same fallback for a reflective access failure, so callers such as log statements get
	    // text instead of a checked exception.
	    strValue = e.getLocalizedMessage();
	}

	// Can be null when the fallback message is null, so callers should not assume a non-null
	// string.
	return strValue;
    }

}
