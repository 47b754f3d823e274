package com.bellator.identity.common.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One component of an optimization profile (for example "optimizer" or "IdleProcessTrim") with
 * the parameters sent to the agent, read from the profile's JSON definition.
 */
public class OptimizationProfileComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String name;

	/**
	 * Parameter name to value, in the order of the definition; each becomes an element of the
	 * agent's optimization profile.
	 */
	@Expose
	private Map<String, String> parameters = new LinkedHashMap<String, String>();

	public String getName() {
		return name;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
