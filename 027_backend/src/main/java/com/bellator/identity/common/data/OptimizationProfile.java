/*
 * A named optimization profile with its list of components, read from its JSON definition. The id,
 * name and component list are the fields marked @Expose for Gson.
 */
package com.bellator.identity.common.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A named optimization profile, read from its JSON definition.
 */
public class OptimizationProfile extends AbstractJsonSerializable<OptimizationProfile> implements Identifiable<Integer> {

	private static final long serialVersionUID = -3470316170587406455L;

	@Expose
	private Integer id;

	@Expose
	private String name;

	/**
	 * Starts as an empty list rather than null and has no setter. Components are added through the
	 * list getComponents returns, which is this field itself.
	 */
	@Expose
	private List<OptimizationProfileComponent> components = new ArrayList<OptimizationProfileComponent>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public List<OptimizationProfileComponent> getComponents() {
		return components;
	}
}
