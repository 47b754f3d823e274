/*
 * Describes one wifi connection in three parts: fixed details of the link, four changing
 * measurements, and the time window of the association. The fixed details are plain strings,
 * numbers and boxed booleans. Each changing measurement is a separate
 * `GenericTotalAveragePeakStatistics` object that the caller builds and sets. Every accessor only
 * stores or returns a field, and nothing relates the fields to one another. The class does not
 * override `equals`, `hashCode` or `toString`.
 */
package com.bellator.identity.common.data.stats;

import java.util.Date;

/**
 * Implements wifi specific metrics apart from the base generic metrics. The base metrics are used
 * for the more detailed metrics such as radio signal strength, rate speed, etc.
 */
public class WifiStatistics extends AbstractStatistics {
	// Static metrics
	private String networkName; // SSID
	/**
	 * `macAddress` and `bssId` are separate free-form strings. No format is checked, and neither
	 * value is derived from the other.
	 */
	private String macAddress;
	private String bssId;
	private String interfaceName;
	/**
	 * Boxed types let `band` and `channel` stay `null` when the value is unknown, rather than
	 * showing as 0.
	 */
	private Float band;
	private Integer channel;
	private String authenticationType;
	private String cipher;
	private String connectionType;
	/**
	 * `Boolean` rather than `boolean` gives three states, true, false or unknown (`null`), and the
	 * same holds for `secure`.
	 */
	private Boolean is8021x;
	private String protocol;
	private Boolean secure;
	// Dynamic metrics
	private GenericTotalAveragePeakStatistics signalStrengthPercent;
	/**
	 * Signal strength is kept twice, once per unit, as two independent objects. Setting one never
	 * fills in the other, and each stays `null` until it is set.
	 */
	private GenericTotalAveragePeakStatistics signalStrengthDbm;
	private GenericTotalAveragePeakStatistics maxReceiveRateMbps;
	private GenericTotalAveragePeakStatistics maxTransmitRateMbps;

	/**
	 * The start and end times are stored exactly as given. Nothing checks that the start comes
	 * before the end or that either one is present.
	 */
	private Date associationStartTime;
	private Date associationEndTime;

	public Date getAssociationStartTime() {
		return associationStartTime;
	}

	public void setAssociationStartTime( Date associationStartTime ) {
		this.associationStartTime = associationStartTime;
	}

	public Date getAssociationEndTime() {
		return associationEndTime;
	}

	public void setAssociationEndTime( Date associationEndTime ) {
		this.associationEndTime = associationEndTime;
	}

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName( String networkName ) {
		this.networkName = networkName;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress( String macAddress ) {
		this.macAddress = macAddress;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName( String interfaceName ) {
		this.interfaceName = interfaceName;
	}

	public Float getBand() {
		return band;
	}

	public void setBand( Float band ) {
		this.band = band;
	}

	public Integer getChannel() {
		return channel;
	}

	public void setChannel( Integer channel ) {
		this.channel = channel;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType( String authenticationType ) {
		this.authenticationType = authenticationType;
	}

	public String getCipher() {
		return cipher;
	}

	public void setCipher( String cipher ) {
		this.cipher = cipher;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType( String connectionType ) {
		this.connectionType = connectionType;
	}

	/**
	 * Returns the boxed value directly, so a caller that unboxes it with `if ( is8021x() )` throws
	 * a `NullPointerException` when the value was never set. The same holds for `isSecure`.
	 */
	public Boolean is8021x() {
		return is8021x;
	}

	public void set8021x( Boolean is8021x ) {
		this.is8021x = is8021x;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol( String protocol ) {
		this.protocol = protocol;
	}

	public Boolean isSecure() {
		return secure;
	}

	public void setSecure( Boolean secure ) {
		this.secure = secure;
	}

	/**
	 * Returns the stored object itself, not a copy, so a caller that changes it changes this
	 * connection's data.
	 */
	public GenericTotalAveragePeakStatistics getSignalStrengthPercent() {
		return signalStrengthPercent;
	}

	public void setSignalStrengthPercent( GenericTotalAveragePeakStatistics signalStrengthPercent ) {
		this.signalStrengthPercent = signalStrengthPercent;
	}

	public GenericTotalAveragePeakStatistics getSignalStrengthDbm() {
		return signalStrengthDbm;
	}

	public void setSignalStrengthDbm( GenericTotalAveragePeakStatistics signalStrengthDbm ) {
		this.signalStrengthDbm = signalStrengthDbm;
	}

	public GenericTotalAveragePeakStatistics getMaxReceiveRateMbps() {
		return maxReceiveRateMbps;
	}

	public void setMaxReceiveRateMbps( GenericTotalAveragePeakStatistics maxReceiveRateMbps ) {
		this.maxReceiveRateMbps = maxReceiveRateMbps;
	}

	public GenericTotalAveragePeakStatistics getMaxTransmitRateMbps() {
		return maxTransmitRateMbps;
	}

	public void setMaxTransmitRateMbps( GenericTotalAveragePeakStatistics maxTransmitRateMbps ) {
		this.maxTransmitRateMbps = maxTransmitRateMbps;
	}

	public String getBssId() {
		return bssId;
	}

	public void setBssId( String bssId ) {
		this.bssId = bssId;
	}
}
