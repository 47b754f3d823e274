/*
 * Holds the result of one network speed test: the machine's public address and provider, details
 * of the test server, when the test ran, and the measured download, upload and latency figures.
 * Every field is set and read through its own plain setter and getter, with no checks or derived
 * values, and `toString` renders all fourteen fields on one line. Nothing here overrides `equals`
 * or `hashCode`.
 */
package com.bellator.identity.common.data.stats;

import java.net.InetAddress;
import java.util.Date;

public class SpeedTestStatistics extends AbstractStatistics {
	/**
	 * The address object is kept as passed in, and `null` stays `null` until a setter is called.
	 */
	private InetAddress publicIp;
	private String publicHostname;
	private String ispProvider;
	private String testServer;
	private String testServerCountry;
	private String testServerCountryCode;
	private String testServerCompany;
	private String testServerLocation;
	/**
	 * The setter keeps the caller's `Date` reference, so changing that object later also changes
	 * what this field reports.
	 */
	private Date testTime;
	/**
	 * Boxed `Float` lets each measurement stay `null` when a test produced no value, instead of
	 * showing as 0.
	 */
	private Float downloadMbps;
	private Float uploadMbps;
	private Float testServerLatency;
	private Float testServerLatitude;
	private Float testServerLongitude;

	public InetAddress getPublicIp() {
		return publicIp;
	}

	public void setPublicIp( InetAddress publicIp ) {
		this.publicIp = publicIp;
	}

	public String getPublicHostname() {
		return publicHostname;
	}

	public void setPublicHostname( String publicHostname ) {
		this.publicHostname = publicHostname;
	}

	public String getIspProvider() {
		return ispProvider;
	}

	public void setIspProvider( String ispProvider ) {
		this.ispProvider = ispProvider;
	}

	public String getTestServer() {
		return testServer;
	}

	public void setTestServer( String testServer ) {
		this.testServer = testServer;
	}

	public String getTestServerCountry() {
		return testServerCountry;
	}

	public void setTestServerCountry( String testServerCountry ) {
		this.testServerCountry = testServerCountry;
	}

	public String getTestServerCountryCode() {
		return testServerCountryCode;
	}

	public void setTestServerCountryCode( String testServerCountryCode ) {
		this.testServerCountryCode = testServerCountryCode;
	}

	public String getTestServerCompany() {
		return testServerCompany;
	}

	public void setTestServerCompany( String testServerCompany ) {
		this.testServerCompany = testServerCompany;
	}

	public String getTestServerLocation() {
		return testServerLocation;
	}

	public void setTestServerLocation( String testServerLocation ) {
		this.testServerLocation = testServerLocation;
	}

	public Date getTestTime() {
		return testTime;
	}

	public void setTestTime( Date testTime ) {
		this.testTime = testTime;
	}

	public Float getDownloadMbps() {
		return downloadMbps;
	}

	public void setDownloadMbps( Float downloadMbps ) {
		this.downloadMbps = downloadMbps;
	}

	public Float getUploadMbps() {
		return uploadMbps;
	}

	public void setUploadMbps( Float uploadMbps ) {
		this.uploadMbps = uploadMbps;
	}

	public Float getTestServerLatitude() {
		return testServerLatitude;
	}

	public void setTestServerLatitude( Float testServerLatitude ) {
		this.testServerLatitude = testServerLatitude;
	}

	public Float getTestServerLongitude() {
		return testServerLongitude;
	}

	public void setTestServerLongitude( Float testServerLongitude ) {
		this.testServerLongitude = testServerLongitude;
	}

	public Float getTestServerLatency() {
		return testServerLatency;
	}

	public void setTestServerLatency( Float testServerLatency ) {
		this.testServerLatency = testServerLatency;
	}

	@Override
	public String toString() {
		// String fields are wrapped in single quotes and the rest are not, so an unset hostname
		// prints as `publicHostname='null'` but an unset IP prints as `publicIp=null`. Latitude
		// and longitude are printed before latency, which is not the field order.
		return "SpeedTestStatistics{" + "publicIp=" + publicIp + ", publicHostname='" + publicHostname + '\'' + ", ispProvider='" + ispProvider + '\''
				+ ", testServer='" + testServer + '\'' + ", testServerCountry='" + testServerCountry + '\'' + ", testServerCountryCode='"
				+ testServerCountryCode + '\'' + ", testServerCompany='" + testServerCompany + '\'' + ", testServerLocation='" + testServerLocation
				+ '\'' + ", testTime=" + testTime + ", downloadMbps=" + downloadMbps + ", uploadMbps=" + uploadMbps + ", testServerLatitude="
				+ testServerLatitude + ", testServerLongitude=" + testServerLongitude + ", testServerLatency=" + testServerLatency + '}';
	}
}
