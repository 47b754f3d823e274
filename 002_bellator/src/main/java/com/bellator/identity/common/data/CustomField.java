package com.bellator.identity.common.data;

/**
 * A custom field that machines can carry a value for, identified by its id and name.
 */
public class CustomField extends AbstractObject {

	private Integer id;

	private String name;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
