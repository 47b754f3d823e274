package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * Where a machine is, as its inspection report gives it: GPS position and place names.
 */
public class Location extends AbstractObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private Float latitude;
	private Float longitude;
	private String country;
	private String state;
	private String city;

	public void setLatitude(Float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(Float longitude) {
		this.longitude = longitude;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
