package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;

import java.io.Serializable;

/**
 * Object containing information about a GPU or NPU of a host.
 *
 * Specifically, has the following properties:
 *
 *         <li>model: A friendly name describing the model of the GPU or NPU.</li>
 *         <li>hardwareId: The unique ID of the GPU or NPU.</li>
 */
public abstract class AbstractGpuNpuInformation<T extends AbstractGpuNpuInformation<T>> extends AbstractObject implements Serializable, Cloneable, Identifiable<Integer>, Mutable<T> {

	/**
	 * Unlike model and hardwareId, id carries no equality annotations.
	 */
	private Integer id;
	private String model;
	private String hardwareId;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
    public void setId(Integer id) {
		this.id = id;
    }

    @AffectsEquals
	@AffectsHashCode
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}

	@AffectsEquals
	@AffectsHashCode
	public String getHardwareId() {
		return hardwareId;
	}

	public void setHardwareId(String hardwareId) {
		this.hardwareId = hardwareId;
	}

	@Override
	public void setValues(T src) {
		setId(src.getId());
		setModel(src.getModel());
		setHardwareId(src.getHardwareId());
	}

}
