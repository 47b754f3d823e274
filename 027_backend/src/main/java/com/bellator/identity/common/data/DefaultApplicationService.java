/*
 * A plain bean for an application service's id, version, name, description and type. Its copy
 * method moves those five values from one ApplicationService to another, going through the
 * interface rather than through this class's fields.
 */
package com.bellator.identity.common.data;

/**
 * Default implementation of {@link ApplicationService}.
 */
public class DefaultApplicationService implements ApplicationService {

	private static final long serialVersionUID = 5217400361208447710L;

	private Integer id;

	private Integer version;

	private String name;

	private String description;

	private ApplicationServiceType type;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ApplicationServiceType getType() {
		return type;
	}

	public void setType(ApplicationServiceType type) {
		this.type = type;
	}

	/**
	 * Reads and writes only through the interface's getters and setters, so source and dest may be
	 * any ApplicationService implementations. The fields of the instance it is called on are
	 * neither read nor changed.
	 */
	public void copy(ApplicationService source, ApplicationService dest) {
		dest.setId(source.getId());
		dest.setVersion(source.getVersion());
		dest.setName(source.getName());
		dest.setDescription(source.getDescription());
		dest.setType(source.getType());
	}
}
