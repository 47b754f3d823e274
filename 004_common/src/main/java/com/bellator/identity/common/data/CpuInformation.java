package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/** This class represents CPU information.
 *
 */
public class CpuInformation extends AbstractObject implements Serializable, Cloneable, Identifiable<Integer>, Mutable<CpuInformation> {

	/**
	 * Fixed so that serialized instances stay readable while the field set is unchanged.
	 */
	private static final long serialVersionUID = -8970367339608797098L;

	private Integer id;
	private Integer coreCount;
	private Short logicalCoreCount;
	private String model;
	private Float speedMhz;
	private Byte bitWidth;

	/**
	 * Returns a shallow copy of this <tt>CpuInformation</tt> instance. (The fields themselves are not cloned.)
	 *
	 * @return a shallow copy of this CPU information instance.
	 * @see java.lang.Object#clone()
	 */
	@Override
	public CpuInformation clone() {
		// Built through setValues rather than Object.clone, so no CloneNotSupportedException can
		// arise.
		CpuInformation newInfo = new CpuInformation();

		newInfo.setValues(this);
		return newInfo;
	}

	@Override
	public void setValues(CpuInformation src) {
		// Copies references, which is enough for a full copy because every field is an immutable
		// boxed number or String. The id is copied too.
		this.setId(src.getId());
		this.setCoreCount(src.getCoreCount());
		this.setModel(src.getModel());
		this.setSpeedMhz(src.getSpeedMhz());
		this.setLogicalCoreCount(src.getLogicalCoreCount());
		this.setBitWidth(src.getBitWidth());
	}

	/**
	 * @return number of cores.
	 */
	@AffectsEquals
	@AffectsHashCode
	public Integer getCoreCount() {
		return coreCount;
	}

	@AffectsEquals
	@AffectsHashCode
	public Byte getBitWidth() {
		return bitWidth;
	}

	public void setBitWidth(Byte bitWidth) {
		this.bitWidth = bitWidth;
	}

	@AffectsEquals
	@AffectsHashCode
	public Short getLogicalCoreCount() {
		return logicalCoreCount;
	}

	/**
	 * @return CPU information id.
	 */
	@Override
	public Integer getId() {
		return id;
	}

	/**
	 * @return CPU model.
	 */
	@AffectsEquals
	@AffectsHashCode
	public String getModel() {
		return model;
	}

	/**
	 * @return CPU speed in MHz.
	 */
	@AffectsEquals
	@AffectsHashCode
	public Float getSpeedMhz() {
		return speedMhz;
	}

	/**
	 * Keeps id out of the generated hash code, so two records with the same hardware values hash
	 * alike whatever their ids.
	 */
	@Override
	protected Collection<String> getHashCodeExcludeFields() {
		return Arrays.asList("id");
	}

	/**
	 * @param coreCount
	 *            the number of cores to set
	 */
	public void setCoreCount(Integer coreCount) {
		this.coreCount = coreCount;
	}

	public void setLogicalCoreCount(Short logicalCoreCount) {
		this.logicalCoreCount = logicalCoreCount;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @param model
	 *            the model to set
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * @param speedMhz
	 *            the speedMhz to set
	 */
	public void setSpeedMhz(Float speedMhz) {
		this.speedMhz = speedMhz;
	}

}
