/*
 * A port range used as an application attribute: it renders itself as a query string and decides
 * applicability from the application's protocol id. Both setters reject out-of-range ports, and
 * clone rebuilds a range through those same setters.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PortRangeType")
@Versioned
public class PortRange implements ApplicationAttribute, Serializable {
	private int min;
	private int max;
	
	/**
	 * Throws IllegalArgumentException for values below 0 or above 65535; both 0 and 65535 pass.
	 */
	private void validatePort(int port) {
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("Port must be between 0 and 65535.");
		}
	}
	
	public int getMin() {
		return min;
	}
	public void setMin(int min) {
		validatePort(min);
		this.min = min;
	}
	public int getMax() {
		return max;
	}
	public void setMax(int max) {
		validatePort(max);
		this.max = max;
	}
	
	@Override
	public String getQueryString() {
		// A single port renders alone, so 80 to 80 gives 80; otherwise 1000 to 2000 gives
		// 1000-2000.
		return (min == max) ? Integer.toString(min) : min + "-" + max;
	}
	// ports only apply to TCP (6) and UDP (17)
	@Override
	public boolean isApplicable(Application app) {
		return app.getProtocol() != null && (app.getProtocol().getId() == 6 || app.getProtocol().getId() == 17);
	}
	
	
	
	@Override
	public String toString() {
		return "PortRange: " + min + " - " + max;
	}
	
	@Override
	public int hashCode() {
		// XOR ignores order, so 10-20 and 20-10 get the same hash even though equals treats them
		// as different.
		return getClass().hashCode() ^ min ^ max;
	}
	
	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (!(object instanceof PortRange))
			return false;

		PortRange that = (PortRange)object;
		return (min == that.getMin() && max == that.getMax());
	}
	
	@Override
	public Object clone() {
		PortRange portRange = new PortRange();
		portRange.setMin(getMin());
		portRange.setMax(getMax());
		return portRange;
	}

	@Override
	public boolean isApplicable(ApplicationInstance app) {
		return app.getProtocol() != null && (app.getProtocol().getId() == 6 || app.getProtocol().getId() == 17);
	}
}
