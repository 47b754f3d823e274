package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * A role a server machine has (as its inspection report names it), stored once per description.
 */
public class ServerRole extends AbstractObject implements Serializable, Identifiable<Integer> {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String description;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
