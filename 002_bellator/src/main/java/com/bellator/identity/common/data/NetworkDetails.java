/*
 * Holds the figures of one connection in nullable wrappers, so a value the report left out stays
 * null rather than turning into 0. The class has setters only; each takes one value and keeps it
 * as given, with no range check on ports, counts or totals.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * One network connection of an application, as its inspection report gives it: the local and
 * remote ends, the traffic counts and totals, latency and jitter.
 */
public class NetworkDetails extends AbstractObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String inAddr;
	private Integer inPort;
	private String outAddr;
	private String outName;
	private Integer outPort;
	private String portType;
	/**
	 * Counts are Integer values, while totals, latency and jitter are Float, which keeps about
	 * seven significant decimal digits, so very large totals are rounded.
	 */
	private Integer inCount;
	private Integer outCount;
	private Integer timeMin;
	private Float sendTotal;
	private Float recvTotal;
	private Integer latencyCount;
	private Float latency;
	private Float jitter;

	public void setInAddr(String inAddr) {
		this.inAddr = inAddr;
	}

	public void setInPort(Integer inPort) {
		this.inPort = inPort;
	}

	public void setOutAddr(String outAddr) {
		this.outAddr = outAddr;
	}

	public void setOutName(String outName) {
		this.outName = outName;
	}

	public void setOutPort(Integer outPort) {
		this.outPort = outPort;
	}

	public void setPortType(String portType) {
		this.portType = portType;
	}

	public void setInCount(Integer inCount) {
		this.inCount = inCount;
	}

	public void setOutCount(Integer outCount) {
		this.outCount = outCount;
	}

	public void setTimeMin(Integer timeMin) {
		this.timeMin = timeMin;
	}

	public void setSendTotal(Float sendTotal) {
		this.sendTotal = sendTotal;
	}

	public void setRecvTotal(Float recvTotal) {
		this.recvTotal = recvTotal;
	}

	public void setLatencyCount(Integer latencyCount) {
		this.latencyCount = latencyCount;
	}

	public void setLatency(Float latency) {
		this.latency = latency;
	}

	public void setJitter(Float jitter) {
		this.jitter = jitter;
	}
}
