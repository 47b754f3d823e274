package com.bellator.identity.common.data.stats;

import java.util.List;

/**
 * The route to one target: the input as given and the resolved name and port, the hops in order
 * (address, name and time in timeUnit at the same index of each list), and the ping and jitter
 * measured to the target.
 */
public class TracerouteStatistic extends AbstractStatistics {

	private String input;
	private String name;
	private Integer port;
	private StatisticUnit timeUnit;
	private List<String> hops;
	private List<String> hopNames;
	private List<Float> hopTimesMs;
	private AbstractTotalAveragePeakStatistics pingStatistics;
	private AbstractTotalAveragePeakStatistics jitterStatistics;

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public StatisticUnit getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(StatisticUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	public List<String> getHops() {
		return hops;
	}

	public void setHops(List<String> hops) {
		this.hops = hops;
	}

	public List<String> getHopNames() {
		return hopNames;
	}

	public void setHopNames(List<String> hopNames) {
		this.hopNames = hopNames;
	}

	public List<Float> getHopTimesMs() {
		return hopTimesMs;
	}

	public void setHopTimesMs(List<Float> hopTimesMs) {
		this.hopTimesMs = hopTimesMs;
	}

	public AbstractTotalAveragePeakStatistics getPingStatistics() {
		return pingStatistics;
	}

	public void setPingStatistics(AbstractTotalAveragePeakStatistics pingStatistics) {
		this.pingStatistics = pingStatistics;
	}

	public AbstractTotalAveragePeakStatistics getJitterStatistics() {
		return jitterStatistics;
	}

	public void setJitterStatistics(AbstractTotalAveragePeakStatistics jitterStatistics) {
		this.jitterStatistics = jitterStatistics;
	}
}
