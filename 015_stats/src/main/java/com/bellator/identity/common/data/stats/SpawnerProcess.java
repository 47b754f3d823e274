package com.bellator.identity.common.data.stats;

/**
 * A process that spawned an application's process: its name and process id.
 */
public class SpawnerProcess extends AbstractStatistics {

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
